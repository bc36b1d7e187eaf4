package pl.garrevo.mlibro.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;

import norretix.exception.NorretixException;
import app.util.AppLogger;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.sync.PlayerUpdater;
import pl.garrevo.mlibro.sync.ServerPrefs;

/**
 * Show application preferences
 *
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private int debugTapCount = 0;
	private Preference hiddenCategory;
	
	/**
	 * Remove preference from the screen
	 */
	private void removePreference(Preference pref) {
		getPreferenceScreen().removePreference(pref);
	}

	/**
	 * Add application version as summary
	 */
	private void showAppVersion() {
		Preference appVersion = findPreference("pref_app_version");
		String value = AppConfig.appVersion();
		if (AppLogger.isEnabled()) {
			value += " DEBUG";
		}
		appVersion.setSummary(value);
	}
	
	/**
	 * Hide debug category. It can be show later with
	 * hidden developer preference menu
	 */
	private void hideDebugCategory() {
		// The removed category is kept in this field so a later tap sequence can add it back.
		hiddenCategory = findPreference("category_5");
		removePreference(hiddenCategory);
	}
	
	/**
	 * Set current application language
	 */
	private void showLanguageSummary() {
		Preference pref = findPreference("pref_language");
		ListPreference listPref = (ListPreference) pref;
		// pref_language must be declared as a ListPreference, or this cast throws.
		pref.setSummary((String) listPref.getEntry());
	}
	
	/**
	 * Show current eBook player version
	 */
	private void showPlayerVersion() {
		Preference pref = findPreference("pref_player_version");
		PlayerUpdater updater = new PlayerUpdater(getActivity());
		String ver = updater.getCurrentVersion();
		if (ver == null) {
			ver = "unknown";
		}
		// add hint with no autoupdate
		if (!AppConfig.isPlayerAutoUpdateEnabled(getActivity())) {
			ver += " (autoupdate disabled)";
		}
		pref.setSummary(ver);
	}
	
	/**
	 * Show current server
	 */
	private void showServerSummary() {
		Preference pref = findPreference("pref_server");
		pref.setSummary(ServerPrefs.findCurrentServer(getActivity()).getHost());
	}
	
	/**
	 * Change of preference: set summary of preference as its value
	 */
	private void updateSummaries(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			// unfold group
			if (pref instanceof PreferenceGroup) {
				updateSummaries((PreferenceGroup) pref);
			} else {
				updateSummary(pref);
			}
		}
	}
	
	/**
	 * Update preference summary after changing its value
	 */
	private void updateSummary(Preference pref) {
		// update only string preference values
		// other preferences are fixed
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
		if (pref instanceof EditTextPreference) {
			EditTextPreference editPref = (EditTextPreference) pref;
			pref.setSummary(editPref.getText());
		}
	}
	
	/**
	 * Show debug preferences hidden previously
	 * in on create method
	 */
	private void restorePreference(Preference pref) {
		getPreferenceScreen().addPreference(pref);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			addPreferencesFromResource(R.xml.preferences);
			// initialize summary preferences
			updateSummaries(getPreferenceScreen());
			showServerSummary();
			showLanguageSummary();
			showPlayerVersion();
			showAppVersion();
			
			// hide debug parameters
			hideDebugCategory();
		} catch (Exception ex) {
			new NorretixException(ex);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			SharedPreferences sharedPref = getPreferenceScreen().getSharedPreferences();
			// This undoes the registration made in onResume, so no changes are delivered while the
			// screen is paused.
			sharedPref.unregisterOnSharedPreferenceChangeListener(this);
		} catch (Exception ex) {
			new NorretixException(ex);
		}
	}
	
	/**
	 * A way to open debug preferences:
	 * tap app version three times
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
		// A preference without a key returns null here, and equals() would then throw.
		if (preference.getKey().equals("pref_app_version")) {
			debugTapCount++;
			if (debugTapCount >= 3) {
				// show hidden debug category
				String message = getString(R.string.pref_debug_message);
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				restorePreference(hiddenCategory);
				try {
					(new Handler()).postDelayed(new Runnable() {
						@Override
						public void run() {
							// scroll down
							ListView lv = (ListView) getActivity().findViewById(android.R.id.list);
							// Scrolling to the item count moves to the end, where the restored
							// category was added.
							lv.smoothScrollToPosition(lv.getCount());
						}
					}, 200);
				} catch (Exception ex) {
					new NorretixException(ex);
				}
			}
		}
		// send logcat output
		if (preference.getKey().equals("pref_send_logcat")) {
			// The log is written as logcat.txt in the application log directory.
			File output = new File(AppConfig.getLogDir(), "logcat.txt");
			AppLogger.sendLogs(getActivity(), output);
			// show please wait toast alert
			Toast.makeText(getActivity(), R.string.please_wait, Toast.LENGTH_SHORT).show();
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			SharedPreferences sharedPref = getPreferenceScreen().getSharedPreferences();
			sharedPref.registerOnSharedPreferenceChangeListener(this);
		} catch (Exception ex) {
			new NorretixException(ex);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
		try {
			// findPreference returns null for keys not on this screen; updateSummary then does
			// nothing, because both instanceof checks fail.
			updateSummary(findPreference(key));
			// change language of application
			if (key.equals("pref_language")) {
				// reopen settings screen
				AppConfig.resetLanguage(getActivity());
				// The settings screen is opened again so its labels use the new language.
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
				startActivity(intent);
			}
			// update logging configuration
			if (key.equals("pref_debug_print_logs")) {
				AppConfig.resetDebug(getActivity());
				showAppVersion();
			}
			// update autoupdate of player
			if (key.equals("pref_debug_player_disable_autoupdate")) {
				showPlayerVersion();
			}
		} catch (Exception ex) {
			new NorretixException(ex);
		}
	}
	
}
