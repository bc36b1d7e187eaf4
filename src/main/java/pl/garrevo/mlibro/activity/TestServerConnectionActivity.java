/*
 * Diagnostic screen with three buttons. Each runs an AsyncTask that performs one server check off
 * the main thread and writes its integer result into its own text view. While a task runs, all
 * three buttons are disabled and the shared progress bar is shown, so the UI starts only one check
 * at a time. The login check also points AppConfig at a fixed web server before it runs and sends
 * the log file when it ends. A failure in any task shows -1.
 */
package pl.garrevo.mlibro.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import norretix.exception.NorretixException;
import app.util.AppLogger;
import app.util.AppSsl;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.sync.LoginHelper;
import pl.garrevo.mlibro.sync.ServerPrefs;

public class TestServerConnectionActivity extends AppCompatActivity {

	/**
	 * When true, each task calls AppSsl.install before contacting the server.
	 */
	private boolean verbose = false;

	private TextView resultView1;
	private TextView resultView2;
	private TextView resultView3;
	private TextView versionView;
	private ProgressBar progressBar;
	private Button testAllButton;
	private Button testDefaultButton;
	private Button testPhButton;

	/**
	 * onPreExecute runs on the main thread before doInBackground, so the buttons are disabled
	 * before the request starts; the number from fetchAllServers goes to resultView1.
	 */
	private class AllServersTestTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				if (verbose) AppSsl.install();
				return ServerPrefs.fetchAllServers(TestServerConnectionActivity.this);
			} catch (Exception e) {
				new NorretixException(e);
			}
			// Reached only after an exception; -1 marks failure in the result view.
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			setButtonsEnabled(true);
			progressBar.setVisibility(View.INVISIBLE);
			// Concatenating with an empty string turns the Integer into text. A bare int passed to
			// setText would be read as a string resource id.
			resultView1.setText("" + result);
		}

		@Override
		protected void onPreExecute() {
			AppLogger.info("MLIBRO", "********** TEST 1 ALL **********");
			setButtonsEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
			resultView1.setText("In progress...");
		}
	}

	/**
	 * Same flow as AllServersTestTask, but it calls fetchDefaultServers and writes to resultView2.
	 * Exceptions are printed instead of being wrapped in NorretixException.
	 */
	private class DefaultServersTestTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				if (verbose) AppSsl.install();
				return ServerPrefs.fetchDefaultServers(TestServerConnectionActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			setButtonsEnabled(true);
			progressBar.setVisibility(View.INVISIBLE);
			resultView2.setText("" + result);
		}

		@Override
		protected void onPreExecute() {
			AppLogger.info("MLIBRO", "********** TEST 2 DEFAULT **********");
			setButtonsEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
			resultView2.setText("In progress...");
		}
	}

	/**
	 * Checks fixed credentials through LoginHelper and writes the returned code to resultView3.
	 */
	private class PhLoginTestTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				if (verbose) AppSsl.install();
				return LoginHelper.checkCredentials(TestServerConnectionActivity.this, "test_user", "PASSWORD_PLACEHOLDER");
			} catch (Exception e) {
				new NorretixException(e);
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			setButtonsEnabled(true);
			progressBar.setVisibility(View.INVISIBLE);
			resultView3.setText("" + result);
			// Logs are sent only after this test finishes, whether it succeeded or returned -1.
			sendLogs();
		}

		@Override
		protected void onPreExecute() {
			AppLogger.info("MLIBRO", "********** TEST 3 PH **********");
			setButtonsEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
			resultView3.setText("In progress...");
			// Set on the main thread before doInBackground runs, so the credential check uses this
			// server.
			AppConfig.setServerUrl(System.getProperty("mlibro.login.server", "https://login-server.example"));
		}
	}

	private void sendLogs() {
		// Hands logcat.txt from AppConfig's log directory to AppLogger; the toast appears right
		// after the call returns.
		AppLogger.sendLogs(this, new File(AppConfig.getLogDir(), "logcat.txt"));
		Toast.makeText(this, "Sending logs...", Toast.LENGTH_SHORT).show();
	}

	private void setButtonsEnabled(boolean value) {
		testAllButton.setEnabled(value);
		testDefaultButton.setEnabled(value);
		testPhButton.setEnabled(value);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_server_connection);
		resultView1 = (TextView) findViewById(R.id.result1);
		resultView2 = (TextView) findViewById(R.id.result2);
		resultView3 = (TextView) findViewById(R.id.result3);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		testAllButton = (Button) findViewById(R.id.button1);
		testDefaultButton = (Button) findViewById(R.id.button2);
		testPhButton = (Button) findViewById(R.id.button3);
		versionView = (TextView) findViewById(R.id.version);
		// Unlike the settings screens, initApp runs after the views are looked up, so a failure
		// here only leaves the version text unset.
		try {
			AppConfig.initApp(this);
			// Turns on debug output for the MLIBRO tag that the tasks log under.
			AppLogger.setDebuggable("MLIBRO", true);
			versionView.setText("version " + AppConfig.appVersion());
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	public void onTestAllServersClick(View view) {
		// Each click creates a new task object, because an AsyncTask instance can execute only
		// once.
		new AllServersTestTask().execute();
	}

	public void onTestDefaultServersClick(View view) {
		new DefaultServersTestTask().execute();
	}

	public void onTestPHLoginClick(View view) {
		new PhLoginTestTask().execute();
	}

}
