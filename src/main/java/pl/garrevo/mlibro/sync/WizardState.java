/*
 * Stores and checks a wizard-initialized flag in PreferenceStore under wizard.initialized.
 */
package pl.garrevo.mlibro.sync;

import android.content.Context;

import app.util.PreferenceStore;

public class WizardState {

	public static boolean isInitialized(Context context) {
		String parameter = "wizard.initialized";
		String state = PreferenceStore.getString(context, parameter);
		// Any stored value counts, not only "1"; a missing value means not initialized.
		return state != null;
	}

	public static void markInitialized(Context context) {
		String parameter = "wizard.initialized";
		PreferenceStore.putString(context, parameter, "1");
	}

}
