/*
 * Shows a pen test screen whose four progress bars mirror the readings of a TouchInputHandler
 * built by InputFactory, and reports connection progress through the action bar and toasts.
 * onCreate wires the bars, the input and the touch area. onStart starts input and a SensorUpdater
 * thread, which calls back onUpdate through the SensorListener interface, and onStop stops both.
 * messageHandler is given to InputFactory, so status messages come back to it keyed by their what
 * code. Back and Home both open SettingsActivity.
 */
package pl.garrevo.mlibro.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import norretix.exception.NorretixException;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.input.InputFactory;
import pl.garrevo.mlibro.input.TouchInputHandler;
import pl.garrevo.mlibro.input.bluetooth.BluetoothPenInput;
import pl.garrevo.mlibro.input.bluetooth.BluetoothUtils;
import pl.garrevo.mlibro.input.bluetooth.SensorListener;
import pl.garrevo.mlibro.input.bluetooth.SensorUpdater;

public class SettingsBluepenActivity extends AppCompatActivity implements SensorListener {

	/**
	 * progressA, progressB and progressC show the first, second and third sensor values and are
	 * tinted red, green and blue in onCreate; progressP shows pressure with its default tint.
	 */
	private ProgressBar progressA;
	private ProgressBar progressB;
	private ProgressBar progressC;
	private ProgressBar progressP;

	/**
	 * Non-null only between startConnection and stopConnection.
	 */
	private SensorUpdater bluetoothThread;
	private TouchInputHandler penSensor;

	/**
	 * Passes the text to the support action bar; when the activity has no action bar the status is
	 * dropped.
	 */
	private void showStatus(String title) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setSubtitle(title);
		}
	}

	/**
	 * Dispatches on msg.what: 1 updates the title from the state in arg1, 2 logs msg.obj, and 4
	 * and 5 show a toast built from the Bundle keys device_name and toast. Any other code is
	 * ignored.
	 */
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case BluetoothPenInput.MESSAGE_STATE_CHANGE:
				// connection state changed, new state in arg1
				switch (msg.arg1) {
				// Only arg1 values 0 to 3 change the title; any other value leaves the previous
				// text in place.
				case BluetoothPenInput.STATE_CONNECTED:
					showStatus("Connected to HC-05");
					break;
				case BluetoothPenInput.STATE_CONNECTING:
					showStatus("Connecting...");
					break;
				case 1:
				case BluetoothPenInput.STATE_NONE:
					showStatus("Not connected");
					break;
				}
				break;

			case BluetoothPenInput.MESSAGE_READ:
				// The cast assumes the sender put a String in obj; any other type throws
				// ClassCastException here.
				String data = (String) msg.obj;
				Log.i("SMARTDEVICE_BT", data);
				break;
			case BluetoothPenInput.MESSAGE_DEVICE_NAME:
				String connectedDeviceName = msg.getData().getString("device_name");
				SettingsBluepenActivity activity = SettingsBluepenActivity.this;
				if (activity == null)
					return;
				Toast.makeText(activity, "Connected to " + connectedDeviceName, Toast.LENGTH_SHORT).show();
				break;
			case BluetoothPenInput.MESSAGE_TOAST:
				SettingsBluepenActivity activity2 = SettingsBluepenActivity.this;
				if (activity2 == null)
					return;
				String message = msg.getData().getString("toast");
				Toast.makeText(activity2, message, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private void startConnection() {
		// The null check stops a second thread from being started when onStart runs again without
		// a matching stop.
		if (bluetoothThread == null) {
			// The thread gets this activity as its listener, which is how onUpdate gets called.
			bluetoothThread = new SensorUpdater(this);
			bluetoothThread.start();
		}
	}

	private void stopConnection() {
		if (bluetoothThread != null) {
			bluetoothThread.cancel();
			// Clearing the field after cancel lets a later onStart create a fresh thread.
			bluetoothThread = null;
		}
	}

	@Override
	public void onUpdate() {
		if (progressA.getProgress() != penSensor.getFirstValue())
			progressA.setProgress(penSensor.getFirstValue());
		if (progressB.getProgress() != penSensor.getSecondValue())
			progressB.setProgress(penSensor.getSecondValue());
		if (progressC.getProgress() != penSensor.getThirdValue())
			progressC.setProgress(penSensor.getThirdValue());
		if (progressP.getProgress() != penSensor.getPressure())
			progressP.setProgress(penSensor.getPressure());
	}

	@Override
	public void onBackPressed() {
		// Brings the settings screen below to the front and closes this one.
		NavigationHelper.returnToSettings(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// AppConfig.initApp runs before super.onCreate, so app configuration is ready before the
		// base class setup.
		AppConfig.initApp(this);
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.settings_blue_pen);
			NavigationHelper.initToolbarRes(this, R.string.pref_label_bluepen);

			progressA = (ProgressBar) findViewById(R.id.sensorA);
			progressA.getProgressDrawable().setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.SRC_IN);

			progressB = (ProgressBar) findViewById(R.id.sensorB);
			progressB.getProgressDrawable().setColorFilter(Color.parseColor("#00AA00"),
					android.graphics.PorterDuff.Mode.SRC_IN);

			progressC = (ProgressBar) findViewById(R.id.sensorC);
			progressC.getProgressDrawable().setColorFilter(Color.BLUE, android.graphics.PorterDuff.Mode.SRC_IN);

			progressP = (ProgressBar) findViewById(R.id.sensorP);

			// The same handler receives the status messages from the input created here, and the
			// test area's touch listener comes from that input.
			penSensor = InputFactory.create(this, messageHandler);
			findViewById(R.id.testArea).setOnTouchListener(penSensor.createTouchListener());

			BluetoothUtils.logPairedDevices();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home is handled exactly like Back and opens SettingsActivity.
			onBackPressed();
			return false;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Started here and stopped in onStop, so input and the thread run only while the
			// activity is visible.
			penSensor.startInput();
			startConnection();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			penSensor.stopInput();
			stopConnection();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}
}
