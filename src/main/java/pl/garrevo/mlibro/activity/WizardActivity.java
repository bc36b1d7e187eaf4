/*
 * First-run wizard that syncs the server lists, then takes the user through the language and
 * server choices before opening login. onCreate starts SyncTask, which shows a notification and
 * fetches servers on a worker thread. It then loads the server catalog, passes it to the language
 * and server fragments and calls advanceWizard. If no catalog can be loaded, a dialog offers a
 * retry or sends the task to the background. Finishing marks the wizard as initialized and opens
 * the login screen.
 */
package pl.garrevo.mlibro.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import norretix.exception.NorretixException;
import app.util.NotificationHelper;
import pl.garrevo.lib.ui.DialogHelper;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.LanguageCatalog;
import pl.garrevo.mlibro.sync.ServerPrefs;
import pl.garrevo.mlibro.sync.WizardState;

public class WizardActivity extends AppCompatActivity {
	private NotificationHelper syncNotification;
	private ViewFlipper flipper;
	private LanguageCatalog serverConfig;

	private NotificationHelper createSyncNotification() {
		NotificationHelper helper = new NotificationHelper(this);

		androidx.core.app.NotificationCompat.Builder builder = helper.getBuilder();
		builder.setSmallIcon(android.R.drawable.ic_popup_sync);
		builder.setContentTitle(getString(R.string.synchronizing_servers));
		// Shows the default server address, not the one the user will later choose.
		builder.setContentText("URL: " + AppConfig.getServerDefaultUrl());

		return helper;
	}

	private void startSync() {
		new SyncTask().execute();
	}

	private class SyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			syncNotification.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ServerPrefs.fetchDefaultServers(WizardActivity.this);
				// Both fetches share one catch, so a failure in the first skips the second, and
				// onPostExecute runs either way.
				ServerPrefs.fetchAllServers(WizardActivity.this);
			}
			catch (Exception e) {
				new NorretixException(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			syncNotification.dismiss();
			try {
				loadServerConfig();
				updateFragments();
				advanceWizard();
			}
			catch (Exception e) {
				new NorretixException(e);
			}
		}
	}

	private void loadServerConfig() {
		serverConfig = ServerPrefs.loadServerList(this);
		// When no stored list exists, a catalog is built instead; the retry dialog appears only if
		// that also gives null.
		if (serverConfig == null) {
			serverConfig = ServerPrefs.buildServerCatalog(this);
		}
	}

	private void openLogin() {
		Intent intent = new Intent(this, Screen1Login.class);
		startActivity(intent);
	}

	private void showServerNotFound() {
		DialogInterface.OnClickListener onRetry = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startSync();
			}
		};

		DialogInterface.OnClickListener onExit = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				moveTaskToBack(true);
			}
		};

		DialogHelper.createRetryDialog(
			this,
			getString(R.string.server_not_found),
			getString(R.string.server_not_found_message),
			onRetry,
			onExit
		).show();
	}

	private void advanceWizard() {
		if (serverConfig!=null) {
			// Waits 500 ms before turning the page.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					flipper.showNext();
					// One language and one source ends on the login screen; two languages stop on
					// the language page; one language with two sources stops on the server page.
					// The field is checked again because this code runs after a delay.
					if (serverConfig == null || serverConfig.getSources().isEmpty() || serverConfig.getLanguageCodes().length != 1) {
						return;
					}

					flipper.showNext();
					if (serverConfig.getSources().size() > 1) {
						return;
					}

					// Hides the server page before opening login.
					findViewById(R.id.wizard3_view).setVisibility(View.GONE);
					WizardState.markInitialized(WizardActivity.this);
					openLogin();
				}
			}, 500);
		}
		else {
			showServerNotFound();
		}
	}

	private void updateFragments() {
		// Fragments tagged wizard2 and wizard3 must already exist when the sync ends.
		WizardFragment2 fragment2 = (WizardFragment2)getFragmentManager().findFragmentByTag("wizard2");
		fragment2.setServerConfig(serverConfig);

		WizardFragment3 fragment3 = (WizardFragment3)getFragmentManager().findFragmentByTag("wizard3");
		fragment3.setServerConfig(serverConfig);
	}

	@Override
	public void onBackPressed() {
		// Back sends the task to the background instead of leaving the wizard.
		moveTaskToBack(true);
	}

	/**
	 * Has the signature Android requires for an android:onClick handler; the initialized flag is
	 * set before the login screen starts.
	 */
	public void onButtonFinishClick(View view) {
		WizardState.markInitialized(this);
		openLogin();
	}

	public void onButtonNextClick(View view) {
		flipper.showNext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			AppConfig.initApp(this);
			setContentView(R.layout.wizard);

			flipper = (ViewFlipper)findViewById(R.id.flipper);
			syncNotification = createSyncNotification();

			// The notification must already exist here, because the task's onPreExecute shows it.
			startSync();
		}
		catch (Exception e) {
			new NorretixException(e);
		}
	}
}
