/*
 * Hosts a settings fragment in the settings container below a toolbar titled with the preferences
 * string. Both back and the toolbar home button open Screen1Tabs when logged in, or Screen1Login
 * otherwise, without calling the superclass back handling.
 */
package pl.garrevo.mlibro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import norretix.exception.NorretixException;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.sync.LoginHelper;

/**
 * Settings screen.
 */
public class SettingsActivity extends AppCompatActivity {

	/**
	 * Override back button.
	 */
	@Override
	public void onBackPressed() {
		// return to the main activity
		startActivity(LoginHelper.isLoggedIn(this) ?
				new Intent(this, Screen1Tabs.class) :
				new Intent(this, Screen1Login.class));
	}

	/**
	 * Screen entry point.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppConfig.initApp(this);
		super.onCreate(savedInstanceState);

		try {
			// enable action bar
			setContentView(R.layout.settings);
			NavigationHelper.initToolbarRes(this, R.string.preferences);

			// inflate settings fragment
			getFragmentManager().beginTransaction()
					.replace(R.id.settings_container, new SettingsFragment())
					.commit();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	/**
	 * Events in action bar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle home-button
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home starts the same screen as the back button and returns false; other items go
				// to the superclass.
				onBackPressed();
				return false;
		}
		return super.onOptionsItemSelected(item);
	}
}
