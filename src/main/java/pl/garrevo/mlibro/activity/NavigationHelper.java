/*
 * Static helpers that set up the toolbar title and open the app's other screens, dialogs and
 * services from any activity. Most launch methods wrap their body in a catch for Exception;
 * returnToSettings and the toolbar helpers do not. The toolbar methods cast the activity to
 * AppCompatActivity and need a view with the id toolbar.
 */
package pl.garrevo.mlibro.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import norretix.exception.NorretixException;
import pl.garrevo.lib.ui.DialogHelper;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.service.ServiceLauncher;
import pl.garrevo.mlibro.sync.LoginHelper;

public class NavigationHelper {
	private static void setupToolbar(Activity activity) {
		Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
		AppCompatActivity baseActivity = (AppCompatActivity)activity;

		baseActivity.setSupportActionBar(toolbar);
		baseActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		baseActivity.getSupportActionBar().setHomeButtonEnabled(true);
	}

	/**
	 * setupToolbar runs first because setTitleRes reads the action bar that it installs.
	 */
	public static void initToolbarRes(Activity activity, int titleId) {
		setupToolbar(activity);
		setTitleRes(activity, titleId);
	}

	public static void initToolbarText(Activity activity, String title) {
		setupToolbar(activity);
		setTitleText(activity, title);
	}

	public static void setTitleRes(Activity activity, int titleId) {
		AppCompatActivity baseActivity = (AppCompatActivity)activity;
		baseActivity.getSupportActionBar().setTitle(activity.getString(titleId));
	}

	public static void setTitleText(Activity activity, String title) {
		AppCompatActivity baseActivity = (AppCompatActivity)activity;
		baseActivity.getSupportActionBar().setTitle(title);
	}

	public static void showLogoutDialog(final Activity activity) {
		try {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int whichOption) {
					// The session is cleared before the login screen starts.
					LoginHelper.clearSession(activity);
					activity.startActivity(new Intent(activity, Screen1Login.class));
				}
			};

			DialogHelper.createConfirmDialog(
					activity,
					activity.getString(R.string.logout_title),
					activity.getString(R.string.logout_message),
					listener,
					null
			).show();
		}
		catch (Exception e) {
			new NorretixException(e);
		}
	}

	public static void startPlayerUpdate(Activity activity) {
		try {
			ServiceLauncher.startPlayer(activity, true);
		}
		catch (Exception e) {
			new NorretixException(e);
		}
	}

	public static void openSettings(Activity activity) {
		try {
			Intent intent = new Intent(activity, SettingsActivity.class);
			activity.startActivity(intent);
		}
		catch (Exception e) {
			new NorretixException(e);
		}
	}

	/**
	 * Back from a settings screen: brings the settings screen below to the front and closes the
	 * calling one, so no second settings screen is stacked.
	 */
	public static void returnToSettings(Activity activity) {
		// CLEAR_TOP closes every activity above an existing settings screen, and SINGLE_TOP hands
		// the intent to that screen instead of creating a new one; if no settings screen is in the
		// task, a new one starts.
		activity.startActivity(new Intent(activity, SettingsActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		// The caller finishes after the start request, so Back from settings does not return to
		// it.
		activity.finish();
	}

	public static void openWebConfSettings(Activity activity) {
		try {
			Intent intent = new Intent(activity, SettingsWebconfActivity.class);
			activity.startActivity(intent);
		}
		catch (Exception e) {
			new NorretixException(e);
		}
	}

	public static void openQrScanner(Activity activity) {
		try {
			Intent intent = new Intent(activity, Screen1QRActivity.class);
			activity.startActivity(intent);
		}
		catch (Exception e) {
			new NorretixException(e);
		}
	}

	public static void startServiceFull(Activity activity) {
		try {
			ServiceLauncher.startSynchro(activity, true, true);
		}
		catch (Exception e) {
			new NorretixException(e);
		}
	}
}
