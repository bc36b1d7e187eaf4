/*
 * Lets the user pick lessons of one course and install or uninstall them, keeping the list and
 * buttons in step with install broadcasts. The course lives in a static field that setCourse fills
 * before launch and that saved state refills after recreation. onCreate copies its id, title and
 * icon into PreferenceStore, and the header is then built from those stored values. A receiver
 * registered in onResume and removed in onPause follows broadcasts for this course only, swapping
 * the install and cancel buttons and locking or unlocking the rows. Each row's offline flag
 * doubles as its check mark and is reset from whether the lesson has a start file.
 */
package pl.garrevo.mlibro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import norretix.exception.NorretixException;
import norretix.image.ImageLoader;
import norretix.model.Request;
import app.util.AppLogger;
import app.util.PreferenceStore;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.adapters.SelectableLessonAdapter;
import pl.garrevo.mlibro.model.Course;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.sync.CourseInstaller;
import pl.garrevo.mlibro.sync.CourseListCache;
import pl.garrevo.mlibro.sync.SyncTracker;

public class Screen2MultiActivity extends ListActivityBase {
	private ArrayList<Lesson> items;
	private BroadcastReceiver courseReceiver;

	/**
	 * Static, so it outlives the activity instance; setCourse or restoreState must fill it before
	 * onCreate reads it, or the getId call there throws and the catch swallows it.
	 */
	private static Course course;
	
	private BroadcastReceiver createCourseStateReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					String courseId = intent.getStringExtra("mlibro.key.notify.course.id");
					// Broadcasts for other courses are ignored; a missing id extra makes equals
					// throw, which the catch below absorbs.
					if (! courseId.equals(course.getId()))
						return;
					if (action.equals("mlibro.action.course.install.started")) {
						// While an install runs, the cancel button replaces install, uninstall is
						// disabled and rows are locked so the selection cannot change mid-install.
						showCancelState();
						setButtonEnabled(R.id.courseUninstallButton, false);
						updateAdapter(false);
					} else if (action.equals("mlibro.action.course.install.finished")) {
						showInstallState();
						setButtonEnabled(R.id.courseUninstallButton, true);
						updateAdapter(true);
					} else if (action.equals("mlibro.action.course.uninstall.started")) {
						setButtonEnabled(R.id.courseInstallButton, false);
						updateAdapter(false);
					} else if (action.equals("mlibro.action.course.uninstall.finished")) {
						setButtonEnabled(R.id.courseInstallButton, true);
						updateAdapter(true);
					}
				} catch (Exception e) {
					// Errors stop here: they are handed to a NorretixException and the receiver
					// returns normally.
					new NorretixException(e);
				}
			}			
		};
	}

	private void bindCourseHeader() {
		// Reads the values onCreate has just stored, so this must run after those putString calls;
		// an empty or missing icon leaves the image view unchanged.
		String iconUrl = PreferenceStore.getString(this, "course.icon");
		if (iconUrl != null && iconUrl.length() > 0) {
			ImageView image = (ImageView) findViewById(R.id.lessonCourseIcon);
			Request req = new Request(iconUrl, AppConfig.getImageFile(iconUrl));
	        ImageLoader.getInstance(this).load(req, image);
		}

		String title = PreferenceStore.getString(this, "course.title");
		TextView titleView = (TextView) findViewById(R.id.lessonCourseName);
		titleView.setText(title);
	}

	private IntentFilter createCourseIntentFilter() {
		IntentFilter f = new IntentFilter();
		f.addAction("mlibro.action.course.install.started");
		f.addAction("mlibro.action.course.install.finished");
		f.addAction("mlibro.action.course.uninstall.started");
		f.addAction("mlibro.action.course.uninstall.finished");
		return f;
	}

	private void loadCourseItems() {
		CourseListCache s = CourseListCache.getInstance(this);
		// Needs the static course to be set; the adapter below shares this same list, so later
		// flag changes show after notifyDataSetChanged.
		items = s.getCourseContents(course);
		refreshInstalledStates();
        setListAdapter(new SelectableLessonAdapter(this, R.layout.screen2_multi_item, items));

		// Rebuilds the busy state when the screen opens during a pending download for this course,
		// since the start broadcast may have been sent before the receiver existed.
		if (SyncTracker.hasPendingCourse(course.getId())) {
			showCancelState();
			updateAdapter(false);
		}
	}

	private void bindButtonListeners() {
		Button installButton = (Button) findViewById(R.id.courseInstallButton);
		installButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) { onInstallButtonClick(view); }});

		Button cancelButton = (Button) findViewById(R.id.courseCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) { onCancelButtonClick(view); }});

		Button deleteButton = (Button) findViewById(R.id.courseUninstallButton);
		deleteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) { onUninstallButtonClick(view); }});
	}
	
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			course = (Course) savedInstanceState.getSerializable("key.screen2.course.state");
			AppLogger.debug("MLIBRO", "instance_state_restored: courseItem");
		}
	}
	
	/**
	 * Checks or clears every row by overwriting the offline flag, ignoring installed state.
	 */
	private void setAllChecked(boolean isChecked) {
		for (Lesson item : items)
			item.setOffline(isChecked);
		SelectableLessonAdapter adapter = (SelectableLessonAdapter)this.getWrappedAdapter();
		adapter.notifyDataSetChanged();
	}

	private void refreshItemStates() {
		refreshInstalledStates();
		SelectableLessonAdapter adapter = (SelectableLessonAdapter)this.getWrappedAdapter();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Checks only lessons without a start file, i.e. those not installed yet.
	 */
	private void checkUninstalled() {
		for (Lesson item : items)
			item.setOffline(! item.hasStartFile());
		SelectableLessonAdapter adapter = (SelectableLessonAdapter)this.getWrappedAdapter();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Resets each check mark to the lesson's installed state; every caller does this before
	 * redrawing, so manual selections are dropped.
	 */
	private void refreshInstalledStates() {
		for (Lesson item : items)
			item.setOffline(item.hasStartFile());
    }

	/**
	 * Called on install and uninstall start with false and on finish or cancel with true,
	 * re-syncing checks before the rows are locked or unlocked.
	 */
	private void updateAdapter(boolean enabled) {
		refreshInstalledStates();
    	SelectableLessonAdapter adapter = (SelectableLessonAdapter)this.getWrappedAdapter();
    	adapter.setItemsEnabled(enabled);
    	adapter.notifyDataSetChanged();
    }

	private void setButtonEnabled(int id, boolean enabled) {
		// The id must exist in the current layout, or setEnabled is called on null.
		View button = findViewById(id);
		button.setEnabled(enabled);
    }

	//--------------------------------------------------------------------------
	//  Public methods
	//--------------------------------------------------------------------------
	
	public static void setCourse(Course courseItem) {
		course = courseItem;
	}
	
	private void showCancelState() {
		findViewById(R.id.courseInstallButton).setVisibility(View.GONE);
		findViewById(R.id.courseCancelButton).setVisibility(View.VISIBLE);
	}
	
	private void showInstallState() {
		findViewById(R.id.courseInstallButton).setVisibility(View.VISIBLE);
		findViewById(R.id.courseCancelButton).setVisibility(View.GONE);
	}	
	
	//--------------------------------------------------------------------------
	//  Event handling methods
	//--------------------------------------------------------------------------

	public void onCancelButtonClick(View view) {
		// The view returns to the install state at once, without waiting for a finished broadcast.
		CourseInstaller.notifyInstallCancelled(this, course.getId());
		showInstallState();
		updateAdapter(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so app configuration is ready before any base-class setup.
		AppConfig.initApp(this);
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.screen2_multi);
			NavigationHelper.initToolbarRes(this, R.string.course_installer);
	
			// Must precede the PreferenceStore writes, which read the static course.
			this.restoreState(savedInstanceState);
			this.bindButtonListeners();
			PreferenceStore.putString(this, "course.id", course.getId());
			PreferenceStore.putString(this, "course.title", course.getTitle());
			PreferenceStore.putString(this, "course.icon", course.getIcon());
			this.bindCourseHeader();
			this.loadCourseItems();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.screen2_multi_view_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	public void onInstallButtonClick(View view) {
    	SelectableLessonAdapter adapter = (SelectableLessonAdapter)this.getWrappedAdapter();
		// Only checked rows are sent; with nothing checked the installer still gets an empty list.
		ArrayList<Lesson> items = adapter.getSelectedItems();
		AppLogger.debug("MLIBRO", "checked_items: " + items.size());
		CourseInstaller installer = new CourseInstaller(this, items, course.getId());
		installer.confirmInstall();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each menu case returns false after handling the item itself.
            case R.id.menu_select_all:
                this.setAllChecked(true);
                return false;
            case R.id.menu_deselect_all:
                this.setAllChecked(false);
                return false;
            // Selecting installed lessons is the same as resetting checks to installed state.
            case R.id.menu_select_all_installed:
            	this.refreshItemStates();
                return false;
            case R.id.menu_select_all_uninstalled:
            	this.checkUninstalled();
                return false;
            case android.R.id.home:
            	this.onBackPressed();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	    
    @Override
    protected void onPause() {
        super.onPause();
		try {
			// Pairs with onResume, which builds a fresh receiver each time.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.courseReceiver);
		} catch (Exception e) {
			new NorretixException(e);
		}
    }

    @Override
    protected void onResume() {
        super.onResume();
		try {
			this.courseReceiver = this.createCourseStateReceiver();
			IntentFilter filter = this.createCourseIntentFilter();
			LocalBroadcastManager.getInstance(this).registerReceiver(this.courseReceiver, filter);
		} catch (Exception e) {
			new NorretixException(e);
		}
    }

	/**
	 * Saves the current state of the application (when screen orientation changes).
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		/* store course preserving state with rotating screen */
		outState.putSerializable("key.screen2.course.state", course);	
	}
	
	public void onUninstallButtonClick(View view) {
    	SelectableLessonAdapter adapter = (SelectableLessonAdapter)this.getWrappedAdapter();
		ArrayList<Lesson> items = adapter.getSelectedItems();
		AppLogger.debug("MLIBRO", "checked_items: " + items.size());
		CourseInstaller installer = new CourseInstaller(this, items, course.getId());
		installer.confirmUninstall();
	}

}
