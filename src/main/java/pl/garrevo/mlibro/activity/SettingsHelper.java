package pl.garrevo.mlibro.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import norretix.exception.NorretixException;
import pl.garrevo.mlibro.R;

/**
 * Advanced WebView settings (webconf). They are kept in their own preferences file, so a reset
 * clears only them; AdvancedWebConfigurator reads them through getPreferences.
 */
public class SettingsHelper extends PreferenceFragment {

	private static final String PREFERENCES_NAME = "webconf";

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Writes the default value of every webconf preference that is not stored yet. The defaults
	 * are read again on each call, because the "defaults already set" flag of PreferenceManager is
	 * shared with the main preferences.
	 */
	public static void initDefaults(Context context) {
		PreferenceManager.setDefaultValues(context, PREFERENCES_NAME, Context.MODE_PRIVATE, R.xml.preferences_webconf, true);
	}

	/**
	 * Drops every stored webconf value and writes the defaults again.
	 */
	public static void reset(Context context) {
		getPreferences(context).edit().clear().commit();
		initDefaults(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// must be set before the preferences are added, so they load and save in the webconf file
			getPreferenceManager().setSharedPreferencesName(PREFERENCES_NAME);
			addPreferencesFromResource(R.xml.preferences_webconf);
		} catch (Exception ex) {
			new NorretixException(ex);
		}
	}
}
