/*
 * Inflates the lesson details layout and leaves filling it to Screen4Lesson, whose initLessonViews
 * is called once the activity exists and the view has been inflated.
 */
package pl.garrevo.mlibro.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pl.garrevo.mlibro.R;

public class LessonDetailsFragment extends Fragment {

	/**
	 * Fill details of current lesson.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The cast ties this fragment to Screen4Lesson; any other host throws ClassCastException
		// here.
		Screen4Lesson activity = (Screen4Lesson) getActivity();
		activity.initLessonViews();
		super.onActivityCreated(savedInstanceState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    						 Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.screen4_lesson_details, container, false);
    }
    
}
