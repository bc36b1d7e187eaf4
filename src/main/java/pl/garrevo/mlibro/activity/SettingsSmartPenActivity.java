/*
 * Shows a test screen for a UsbPenMonitor. While the activity is visible, a background thread
 * polls the pen every 100 ms and copies its pressure and three sensor values into progress bars.
 * onCreate builds the bars and sets the monitor's touch listener on the test area. onStart starts
 * input and polling, and onStop stops both. The polling flag is the only state shared with the
 * thread. Back and Home open SettingsActivity.
 */
package pl.garrevo.mlibro.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import norretix.exception.NorretixException;
import app.util.AppLogger;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.input.TouchInputHandler;
import pl.garrevo.mlibro.usb.UsbPenMonitor;

public class SettingsSmartPenActivity extends AppCompatActivity {

	private ProgressBar progressA;
	private ProgressBar progressB;
	private ProgressBar progressC;
	private ProgressBar progressP;

	private TouchInputHandler penSensor;

	/**
	 * Read by the polling thread on every pass and cleared by stopPolling, which ends the loop.
	 */
	private volatile boolean polling = false;

	/**
	 * Each call starts a new thread. The flag is set before start, so the loop runs at least one
	 * pass.
	 */
	private void startPolling() {
		polling = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppLogger.info("MLIBRO", "smart_pen_test: started");
				while (polling) {
					if (progressP.getProgress() != penSensor.getPressure())
						progressP.setProgress(penSensor.getPressure());
					if (progressA.getProgress() != penSensor.getFirstValue())
						progressA.setProgress(penSensor.getFirstValue());
					if (progressB.getProgress() != penSensor.getSecondValue())
						progressB.setProgress(penSensor.getSecondValue());
					if (progressC.getProgress() != penSensor.getThirdValue())
						progressC.setProgress(penSensor.getThirdValue());
					// Sleeping 100 ms between passes limits updates to about ten per second.
					SystemClock.sleep(100);
				}
				AppLogger.info("MLIBRO", "smart_pen_test: ended");
			}
		}).start();
	}

	private void stopPolling() {
		// Only clears the flag: the thread finishes its current pass and sleep before it exits, so
		// it may still run briefly after onStop.
		polling = false;
	}

	@Override
	public void onBackPressed() {
		NavigationHelper.returnToSettings(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppConfig.initApp(this);
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.settings_smart_pen);
			NavigationHelper.initToolbarRes(this, R.string.pref_label_smartpen);

			progressA = (ProgressBar) findViewById(R.id.sensorA);
			progressA.getProgressDrawable().setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.SRC_IN);

			progressB = (ProgressBar) findViewById(R.id.sensorB);
			progressB.getProgressDrawable().setColorFilter(Color.parseColor("#00AA00"), android.graphics.PorterDuff.Mode.SRC_IN);

			progressC = (ProgressBar) findViewById(R.id.sensorC);
			progressC.getProgressDrawable().setColorFilter(Color.BLUE, android.graphics.PorterDuff.Mode.SRC_IN);

			progressP = (ProgressBar) findViewById(R.id.sensorP);

			// Here the input is always the USB monitor, with no factory or message handler, unlike
			// the Bluetooth test screen.
			penSensor = new UsbPenMonitor(this);

			findViewById(R.id.testArea).setOnTouchListener(penSensor.createTouchListener());

		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			penSensor.startInput();
			startPolling();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			penSensor.stopInput();
			stopPolling();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}
}
