/*
 * Inflates the wizard's splash page; it holds no state or logic of its own.
 */
package pl.garrevo.mlibro.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.garrevo.mlibro.R;

public class WizardFragment1 extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wizard_splash, container, false);
	}
}
