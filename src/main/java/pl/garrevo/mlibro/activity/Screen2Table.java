/*
 * Shows a course's lessons as a grouped tree with each lesson's stored progress. The course comes
 * from the launching intent, or from saved state after recreation, and is also copied into
 * PreferenceStore. loadLessons parses the lesson table on a background task, groups it with
 * ItemGrouper, merges scores read from two local files and installs a new NestedTreeAdapter. A
 * receiver active between onResume and onPause redraws on lesson install broadcasts and reloads
 * everything when a full sync finishes. onResume also re-applies stored progress so results from a
 * lesson just closed appear.
 */
package pl.garrevo.mlibro.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norretix.exception.NorretixException;
import app.util.AndroidUtils;
import app.util.AppLogger;
import app.util.PreferenceStore;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.adapters.NestedTreeAdapter;
import pl.garrevo.mlibro.data.FileDataLoader;
import pl.garrevo.mlibro.endpoint.CourseEbooksSource;
import pl.garrevo.mlibro.endpoint.CourseLessonsSource;
import pl.garrevo.mlibro.api.LessonTable;
import pl.garrevo.mlibro.launcher.LessonLauncher;
import pl.garrevo.mlibro.model.EbookWrapper;
import pl.garrevo.mlibro.model.GroupItem;
import pl.garrevo.mlibro.model.Item;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.model.LessonWrapper;
import pl.garrevo.mlibro.model.Course;
import pl.garrevo.mlibro.model.ResourceList;
import pl.garrevo.mlibro.model.ScoreReport;
import pl.garrevo.mlibro.sync.ItemGrouper;
import pl.garrevo.mlibro.sync.SynchroManager;

public class Screen2Table extends ListActivityBase {
	private ArrayList<Item> lessons;
	private BroadcastReceiver receiver;
	private IntentFilter filter;
	private Course course;
	private NestedTreeAdapter adapter;

	/**
	 * Lessons are matched to reports by id, chapters through LessonWrapper and ebooks through
	 * EbookWrapper; items of any other type or without a report are left unchanged.
	 */
	private void applyStoredStates(Map<String, ScoreReport> ebooks, Map<String, ScoreReport> chapters, List<Item> items) {
		for (Item ranked : items) {
			ScoreReport stored = null;
			Lesson item = null;
			if (ranked instanceof LessonWrapper) {
				LessonWrapper chapter = (LessonWrapper) ranked;
				item = chapter.getLesson();
				stored = chapters.get(item.getId());
				if (stored == null)
					continue;
			} else if (ranked instanceof EbookWrapper) {
				EbookWrapper ebook = (EbookWrapper) ranked;
				item = ebook.getEbook();
				stored = ebooks.get(item.getId());
				if (stored == null)
					continue;
			} else
				continue;
			
			// Copies score text, error count, time in seconds and page count from the report into
			// the lesson through these setters.
			item.setScore(stored.getScoreText());
			item.setLink(stored.getErrorsCount());
			long timeSeconds = stored.getTimeSeconds();
			item.setThumbnail(String.valueOf(timeSeconds));
			int pages = stored.getPages().size();
			item.setSortKey(String.valueOf(pages));
		}
	}

	/**
	 * Applies stored scores to the lessons of each group.
	 * @param lessonList
	 */
	private void applyProgress(ArrayList<Item> lessonList) {
		Map<String, ScoreReport> ebooks = this.loadStoredEbookStates();
		Map<String, ScoreReport> chapters = this.loadStoredChapterStates();
		// If either state file is absent nothing is applied, even when the other one exists.
		if (ebooks == null || chapters == null)
			return;

		for (Item item : lessonList) {
			// Only children of groups receive progress; top-level non-group items are skipped.
			if (item instanceof GroupItem) {
				GroupItem group = (GroupItem) item;
				List<Item> children = group.getChildren();
				if (children != null)
					this.applyStoredStates(ebooks, chapters, children);
			}
		}
	}

	/**
	 * Returns null for a missing list so applyProgress can skip; reports are keyed by id, and a
	 * repeated id keeps the last one.
	 */
	private Map<String, ScoreReport> toStateMap(ResourceList resources) {
		if (resources != null) {
			Map<String, ScoreReport> ebooks = new HashMap<String, ScoreReport>();
			ArrayList<ScoreReport> entries = resources.getItems();
			
			for (ScoreReport item : entries)
				ebooks.put(item.getId(), item);
			
			return ebooks;
		}
		else
			return null;
	}

	private BroadcastReceiver createLessonReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					// Install events only redraw the current rows, while a finished full sync
					// rebuilds the whole list from disk.
					if (action.equals("mlibro.action.lesson.install.start")
						|| action.equals("mlibro.action.lesson.install.finished"))
						adapter.notifyDataSetChanged();
					else if (action.equals("mlibro.action.synchro.all.data.finished"))
						loadLessons();
				} catch (Exception e) {
					new NorretixException(e);
				}
			}			
		};
	}

	private IntentFilter createLessonIntentFilter() {
		IntentFilter f = new IntentFilter();
		f.addAction("mlibro.action.lesson.install.start");
		f.addAction("mlibro.action.lesson.install.finished");
		f.addAction("mlibro.action.synchro.all.data.finished");
		return f;
	}

	@SuppressLint("StaticFieldLeak") private void loadLessons() {
		AsyncTask<Void, Void, LessonTable> task = new AsyncTask<Void, Void, LessonTable>(){
			@Override
			protected LessonTable doInBackground(Void... params) {
				// Runs off the main thread and reads the course field, which onCreate sets before
				// starting the task.
				return SynchroManager.parseTable(Screen2Table.this, course.getId());
			}

			@Override
			protected void onPostExecute(LessonTable lessonList) {
				try {
					ItemGrouper grupper = new ItemGrouper();
					// Runs on the main thread; lessons and adapter are replaced together, so later
					// code that sees a non-empty list also has an adapter.
					lessons = grupper.buildItems(lessonList);
					applyProgress(lessons);
					adapter = new NestedTreeAdapter(Screen2Table.this, -1, lessons);
			        setListAdapter(adapter);
				} catch (Exception e) {
					new NorretixException(e);
				}
			}			
		};
		task.execute();		
	}

	private Map<String, ScoreReport> loadStoredEbookStates() {
		CourseEbooksSource source = new CourseEbooksSource(course.getId());
		FileDataLoader loader = new FileDataLoader(this, source);
		// The false argument is passed through to FileDataLoader; a null result becomes a null map
		// below.
		ResourceList ebookStates = (ResourceList) loader.loadIfAvailable(false);
		return this.toStateMap(ebookStates);
	}

	private Map<String, ScoreReport> loadStoredChapterStates() {
		CourseLessonsSource source = new CourseLessonsSource(course.getId());
		FileDataLoader loader = new FileDataLoader(this, source);
		ResourceList chapterStates = (ResourceList) loader.loadIfAvailable(false);
		return this.toStateMap(chapterStates);
	}

	private void restoreCourse(Bundle savedState) {
		// A fresh start takes the course from the intent extra, and a recreation takes the copy
		// saved in onSaveInstanceState.
		if (savedState == null)
			course = (Course) this.getIntent().getSerializableExtra(Course.EXTRA_COURSE);
		else {
			course = (Course) savedState.getSerializable("key.screen2.chapters.state");
			AppLogger.debug("MLIBRO", "instance_state_restored: courseItem");
		}
	}
	
	/** Passes the cross-lesson intent extras to the lesson launcher */
	private void handleCrossLessonIntent() {
		Intent intent = this.getIntent();
		String courseId = intent.getStringExtra("cross-lesson-course-id");
		String lessonId = intent.getStringExtra("cross-lesson-resource-id");
		// Called first in onCreate, before the layout is set, with whatever the two extras hold,
		// possibly null.
		LessonLauncher.openLesson(this, courseId, lessonId);
	}

	private void refreshLessonStates() {
		try {
			// The list stays null until the first load finishes, so the onResume that follows
			// onCreate usually skips this.
			if (lessons != null && ! lessons.isEmpty()) {
				this.applyProgress(lessons);
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	//--------------------------------------------------------------------------
	//  Public methods
	//--------------------------------------------------------------------------

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-runs app setup after a configuration change the activity handles itself.
		AppConfig.initApp(this);
	}
	
	/** Activity lifecycle method (create) */
	@Override protected void onCreate(Bundle savedInstanceState) {
		AppConfig.initApp(this);
		super.onCreate(savedInstanceState);
		try {
			this.handleCrossLessonIntent();
			setContentView(R.layout.screen2_chapters);
			NavigationHelper.initToolbarRes(this, R.string.my_content);

			this.restoreCourse(savedInstanceState);
			PreferenceStore.putString(this, "course.id", course.getId());
			PreferenceStore.putString(this, "course.title", course.getTitle());
			PreferenceStore.putString(this, "course.icon", course.getIcon());
			
			// The receiver and filter are created once here and reused on every resume.
			this.receiver = this.createLessonReceiver();
			this.filter = this.createLessonIntentFilter();
			
			this.loadLessons();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) { /* not used */ }
	    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
            	this.onBackPressed();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	    
    @Override public void onPause() {
        super.onPause();
		// Pairs with onResume registration.
		AndroidUtils.unregisterLocalReceiver(this, receiver);
    }

    @Override public void onResume() {
        super.onResume();
		AndroidUtils.registerLocalReceiver(this, receiver, filter);
		this.refreshLessonStates();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		/* store course preserving state with rotating screen */
		outState.putSerializable("key.screen2.chapters.state", course);	
	}

}
