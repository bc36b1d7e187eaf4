/*
 * Lists the course sections and opens a course screen from the list. LoadCoursesTask parses the
 * contents off the main thread. When there are courses, it sets a CourseSectionAdapter; otherwise
 * it hides the progress view and makes a message the list's empty view. A null result gets a plain
 * text message, while a result without courses gets a web message that points at the server's
 * structure page. A tap opens the table screen with the course as an intent extra. A long press
 * instead hands the course to Screen2MultiActivity through its static setter.
 */
package pl.garrevo.mlibro.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import norretix.exception.NorretixException;

import java.util.ArrayList;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.adapters.CourseSectionAdapter;
import pl.garrevo.mlibro.api.ChapterGroupSet;
import pl.garrevo.mlibro.model.ChapterGroup;
import pl.garrevo.mlibro.model.Course;
import pl.garrevo.mlibro.sync.ServerPrefs;
import pl.garrevo.mlibro.sync.SynchroManager;

public class CoursesFragment extends ListFragment {
	/*
	 * Fragment methods
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// The progress view serves as the empty view until loading ends, so it shows while the
			// list has no adapter.
			getListView().setEmptyView(getView().findViewById(R.id.courseProgress));

			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					Course selectedCourse = (Course) parent.getAdapter().getItem(position);

					Screen2MultiActivity.setCourse(selectedCourse);
					Intent intent = new Intent(getActivity(), Screen2MultiActivity.class);
					startActivity(intent);

					// Returning true consumes the press, so no normal item click follows it.
					return true;
				}
			});

			loadCourses();
		}
		catch (Exception e) {
			new NorretixException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppConfig.initApp(getActivity());
		return inflater.inflate(R.layout.screen1_courses, container, false);
	}

	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {
		try {
			Course course = (Course)parent.getAdapter().getItem(position);
			Intent intent = new Intent(getActivity(), Screen2Table.class);
			// The course travels as an extra, so the table screen receives it in its intent.
			intent.putExtra(Course.EXTRA_COURSE, course);
			startActivity(intent);
		}
		catch (Exception e) {
			new NorretixException(e);
		}
	}

	private class LoadCoursesTask extends AsyncTask<Void, Void, ChapterGroupSet> {
		/**
		 * Only the first group's chapters are checked. Groups [no chapters, 3 chapters] count as
		 * having no courses, while [2 chapters, no chapters] count as having them.
		 */
		private boolean hasCourses(ArrayList<ChapterGroup> courseSections) {
			if (courseSections.isEmpty()) {
				return false;
			}
			if (courseSections.get(0).getChapters().isEmpty()) {
				return false;
			}
			return true;
		}

		private View showEmptyMessage() {
			TextView emptyMessage = (TextView) getView().findViewById(R.id.textViewEmptyMessage);
			emptyMessage.setVisibility(View.VISIBLE);
			return emptyMessage;
		}

		private View showEmptyWebMessage() {
			// The current server's address followed by "/structure" fills the placeholder in the
			// no_courses string.
			String link = ServerPrefs.findCurrentServer(getActivity()).getUrl() + "/structure";
			String html = "<body style=\"margin:0; background-color:#F5F5F5; text-align:center; font-size:16\"><div>" + String.format(getString(R.string.no_courses), link) + "</div></body>";

			WebView emptyMessage = (WebView) getView().findViewById(R.id.webViewEmptyMessage);
			// Given as it is, not as a data URL, where the "#" of the colour would end the page
			emptyMessage.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);

			return emptyMessage;
		}

		@Override
		protected ChapterGroupSet doInBackground(Void... params) {
			return SynchroManager.parseContents(getActivity());
		}

		@Override
		protected void onPostExecute(ChapterGroupSet result) {
			ListView listView;
			View emptyMessage;

			if (result != null) {
				ArrayList<ChapterGroup> courseSections = result.getGroups();
				if (hasCourses(courseSections)) {
					CourseSectionAdapter adapter = new CourseSectionAdapter(getActivity(), R.layout.screen1_courses_list, courseSections);
					setListAdapter(adapter);
				}
				else {
					// Hidden here because it is replaced as the empty view below, and the list no
					// longer manages its visibility after that.
					getView().findViewById(R.id.courseProgress).setVisibility(View.GONE);
					listView = getListView();
					emptyMessage = showEmptyWebMessage();
					listView.setEmptyView(emptyMessage);
				}
			}
			else {
				getView().findViewById(R.id.courseProgress).setVisibility(View.GONE);
				listView = getListView();
				// A null parse result gets the plain text message rather than the web one.
				emptyMessage = showEmptyMessage();
				listView.setEmptyView(emptyMessage);
			}
		}
	}

	public void loadCourses() {
		new LoadCoursesTask().execute();
	}
}
