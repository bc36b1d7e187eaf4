/*
 * Inflates the assignment details layout and, once the host activity exists, asks that activity to
 * fill it, so the fragment keeps no data of its own and only works inside Screen2Assignment.
 */
package pl.garrevo.mlibro.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pl.garrevo.mlibro.R;

public class AssignmentDetailsFragment extends Fragment {

	/**
	 * Fill details of current assignment.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The cast throws ClassCastException under any other host; onActivityCreated runs after
		// onCreateView, so the layout already exists when initialize fills it.
		Screen2Assignment activity = (Screen2Assignment) getActivity();
		activity.initialize();
		super.onActivityCreated(savedInstanceState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    						 Bundle savedInstanceState) {
    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container itself.
    	return inflater.inflate(R.layout.screen2_assignment, container, false);
    }
    
}
