/*
 * Shows one lesson's score statistics, page results and download, install and play buttons, and
 * keeps them current from local broadcasts. onCreate restores the Lesson from the launch intent or
 * saved state, then builds the SyncItem, LessonLauncher and SynchroTask that every later method
 * shares. A two-page pager holds the details and pages views, which initLessonViews and
 * initPagesView fill. Stats and pages come from the SynchroTask's score report, or from the
 * Lesson's own fields when there is none. The receiver is registered only between onResume and
 * onPause, and turns download, install and sync broadcasts into progress display, button changes
 * and score uploads.
 */
package pl.garrevo.mlibro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import norretix.exception.NorretixException;
import norretix.image.ImageLoader;
import norretix.model.Request;
import app.util.AndroidUtils;
import app.util.AppLogger;
import app.util.DateUtils;
import app.util.NetworkUtils;
import app.util.PreferenceStore;
import pl.garrevo.lib.ui.PercentageView;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.adapters.PageAdapter;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.model.PageResult;
import pl.garrevo.mlibro.model.ItemType;
import pl.garrevo.mlibro.model.ScoreReport;
import pl.garrevo.mlibro.model.SyncItem;
import pl.garrevo.mlibro.sync.LessonLauncher;
import pl.garrevo.mlibro.sync.ScoreSaver;
import pl.garrevo.mlibro.sync.SynchroTask;
import pl.garrevo.mlibro.sync.SyncTracker;

/**
 * Displays course lesson progress details and actions. Activity intent must
 * contain serializable item object {@link Lesson}.
 */
public class Screen4Lesson extends AppCompatActivity {
	
	/**
	 * Set by restoreLessonItem in onCreate and written back in onSaveInstanceState; nearly every
	 * other method dereferences it.
	 */
	private Lesson lessonItem;
	private SyncItem progressItem;
	private LessonLauncher lessonActions;
	private BroadcastReceiver syncReceiver;
	private IntentFilter intentFilter;
	/**
	 * progressLayout and progressBar are assigned only in initLessonViews, so showProgress and the
	 * receiver's progress branches depend on that having run.
	 */
	private LinearLayout progressLayout;
	private ProgressBar progressBar;
	private SynchroTask progressLoader;
	/**
	 * Cleared when full synchronization is started from the menu and set again when the
	 * all-data-finished broadcast arrives; onPrepareOptionsMenu reads it to enable or grey out the
	 * menu item.
	 */
	private boolean synchroEnabled = true;

    private BroadcastReceiver createReceiver() {
		return new BroadcastReceiver() {
			// Captured once when createReceiver runs, so lessonItem must already be restored by
			// then; a later change to lessonItem is not seen here.
			private String lessonId = lessonItem.getId();
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					String itemId = intent.getStringExtra("mlibro.key.notify.item.id");	
					if (action.equals("synchro_end")) {
						showProgressStats();
                        showPages();
                        // After a sync ends, the refreshed score report is also saved through
                        // ScoreSaver, after stats and pages are redrawn from it.
                        uploadProgress();

					} else if (action.equals("mlibro.action.synchro.all.data.finished")) {
                        showProgressStats();
                        showPages();
                        synchroEnabled = true;
                        invalidateOptionsMenu();
					} else if (itemId.equals(lessonId)) {
						if (action.equals("mlibro.action.lesson.install.start")) {
							showProgress(getString(R.string.download_waiting));
						} else if (action.equals("mlibro.action.download.progress")) {
						    // showProgress sets the label only while the layout is hidden, so
						    // hiding it first makes the label switch, for example from waiting to
						    // downloading.
						    progressLayout.setVisibility(View.GONE);
							showProgress(getString(R.string.downloading));
							progressBar.setProgress(intent.getIntExtra("progress", 0));
							// The indeterminate flag is changed only when it differs from the
							// extra, which defaults to false when absent.
							if (progressBar.isIndeterminate() != intent.getBooleanExtra(
									"indeterminate", false)) {
								progressBar.setIndeterminate(intent.getBooleanExtra(
										"indeterminate", false));
							}
						} else if (action.equals("mlibro.action.decompress.progress")) {
                            progressLayout.setVisibility(View.GONE);
							showProgress(getString(R.string.installing));
							progressBar.setProgress(intent.getIntExtra("progress", 0));
							// Install progress always shows as a determinate bar, even if the
							// download left it indeterminate.
							if (progressBar.isIndeterminate()) {
								progressBar.setIndeterminate(false);
							}
						} else if (action.equals("mlibro.action.lesson.install.finished")) {
							onLessonInstalled();
						}
					}
				} catch (Exception ex) {
					new NorretixException(ex);
				}
			}
		};
	}

	/**
	 * Shows course logo and title.
	 */
    private void showCourseHeader() {
		// logo
		String courseIcon = PreferenceStore.getString(this, "course.icon");
		// A null or empty preference skips the image request, so only a non-empty key is loaded.
		if ((courseIcon != null) && (courseIcon.length() > 0)) {
			ImageView courseView = (ImageView) findViewById(R.id.lessonCourseIcon);
			Request request = new Request(courseIcon, AppConfig.getImageFile(courseIcon));
			ImageLoader.getInstance(this).load(request, courseView);
		}
		// title
		String courseTitle = PreferenceStore.getString(this, "course.title");
		TextView titleView = (TextView) findViewById(R.id.lessonCourseName);
		titleView.setText(courseTitle);
	}
	
    /**
     * Only these actions reach the receiver; the filter is kept in a field and registered in
     * onResume.
     */
    private IntentFilter createIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("synchro_end");
		intentFilter.addAction("mlibro.action.decompress.started");
		intentFilter.addAction("mlibro.action.decompress.finished");
		intentFilter.addAction("mlibro.action.download.progress");
		intentFilter.addAction("mlibro.action.decompress.started");
		intentFilter.addAction("mlibro.action.decompress.finished");
		intentFilter.addAction("mlibro.action.decompress.progress");
		intentFilter.addAction("mlibro.action.lesson.install.start");
		intentFilter.addAction("mlibro.action.lesson.install.finished");
		intentFilter.addAction("mlibro.action.synchro.all.data.finished");
		return intentFilter;
	}

    /**
	 * Shows lesson image and title.
	 */
    private void showLessonInfo() {
		// logo
		String lessonIconUrl = lessonItem.getIconUrl();
		if ((lessonIconUrl != null) && (lessonIconUrl.length() > 0)) {
			ImageView iconView = (ImageView) findViewById(R.id.lessonIcon);
			Request request = new Request(lessonIconUrl, AppConfig.getImageFile(lessonIconUrl));
			ImageLoader.getInstance(this).load(request, iconView);
		}
		// title (the lesson's name; its title slot holds the download URL)
		String lessonTitle = lessonItem.getTitle();
		TextView titleView = (TextView) findViewById(R.id.lessonTitle);
		titleView.setText(lessonTitle);
		// description
        String lessonDescription = lessonItem.getDescription();
        TextView descriptionView = (TextView) findViewById(R.id.lessonDescription);
        // An empty description hides the view instead of leaving blank space.
        if (!lessonDescription.isEmpty()) {
            descriptionView.setText(lessonDescription);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
	}

    /**
     * showProgress calls this, so the progress bar replaces all action buttons until
     * updateActionButtons shows them again.
     */
    private void hideActionButtons() {
		findViewById(R.id.lessonPlayButton).setVisibility(View.GONE);
		findViewById(R.id.lessonStartButton).setVisibility(View.GONE);
		findViewById(R.id.lessonUpdateButton).setVisibility(View.GONE);
		findViewById(R.id.lessonUninstallButton).setVisibility(View.GONE);
	}

	/**
	 * Called when lesson installation has finished.
	 */
    private void onLessonInstalled() {
		progressLayout.setVisibility(View.GONE);
		// updateLessonState may show the waiting progress again if the tracker still lists the
		// lesson as pending.
		updateLessonState();
	}

	/**
	 * The play button always starts from the beginning; update and uninstall go through the public
	 * click handlers. No listener is set on the start button here.
	 */
	private void setButtonListeners() {
		findViewById(R.id.lessonPlayButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						lessonActions.launchFromStart();
					}
				});
		Button updateButton = (Button) findViewById(R.id.lessonUpdateButton);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUpdateButtonClick(v);
			}
		});
		Button uninstallButton = (Button) findViewById(R.id.lessonUninstallButton);
		uninstallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUninstallButtonClick(v);
			}
		});
	}

    private void restoreLessonItem(Bundle savedInstanceState) {
		// A fresh start reads the lesson from the launch intent; a recreation reads the copy
		// stored under the same key that onSaveInstanceState writes.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			lessonItem = (Lesson) intent.getSerializableExtra("mlibro.key.lesson.item");
		} else {
			lessonItem = (Lesson) savedInstanceState.getSerializable("key.screen4.lesson.state");
			AppLogger.info("MLIBRO", "instance_state_restored: lessonItem");
		}
	}

	private void setupPager() {
		ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new LessonPagerAdapter());
		
	}

	/**
	 * Holds two fragments created once per adapter instance; the overrides below return them by
	 * position.
	 */
	private class LessonPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
		private int pageCount = 2;
		private LessonDetailsFragment detailsFragment = new LessonDetailsFragment();
		private LessonPagesFragment pagesFragment = new LessonPagesFragment(); 
		
		public LessonPagerAdapter() {
			super(getSupportFragmentManager());
		}

		// page count
		@Override
		public int getCount() {
			return pageCount;
		}

		// page title
		@Override
		public CharSequence getPageTitle(int position) {
			// Any position outside 0 and 1 gets an empty title, for example position 2 yields "".
			switch (position) {
			case 0:	return getString(R.string.details).toUpperCase();
			case 1:	return getString(R.string.pages).toUpperCase();
			default: return "";
			}
		}

		// page fragment
		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0: return detailsFragment;
			case 1:	return pagesFragment;
			// Out-of-range positions fall back to the details fragment, never null.
			default: return detailsFragment;
			}
		}


	}
    
    private void setupPageList() {
		ListView pageList = (ListView) findViewById(R.id.pageList);
		// The list may not be in the current view hierarchy, in which case no click handling is
		// attached.
		if (pageList != null) {
			pageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					PageResult page = (PageResult) parent.getAdapter().getItem(position);
					// A tapped page opens the lesson at that page's previous number, but only if
					// the lesson is installed; otherwise the tap does nothing.
					String pageNumber = page.getPreviousNumber();
					if (lessonItem.hasStartFile()) {
						lessonActions.launchAtPage(pageNumber);
					}
				}
			});
		}
	}
    
    private void showProgress(String message) {
		// Acts only while the layout is hidden, so a second call with a different message leaves
		// the first label in place.
		if (progressLayout.getVisibility() == View.GONE) {
			TextView label = (TextView) findViewById(R.id.lessonProgressLabel);
			label.setText(message);
			progressLayout.setVisibility(View.VISIBLE);
			hideActionButtons();
		}
	}

    private void updateLessonState() {
		// A lesson still pending in SyncTracker shows the waiting message and hides the buttons
		// instead of drawing them.
		if (SyncTracker.hasPendingLesson(lessonItem.getId())) {
			showProgress(getString(R.string.download_waiting));
		} else {
			updateActionButtons();
		}
	}

	/**
	 * Shows start (or download) button with download size or 
	 * play, uninstall buttons (or update button) 
	 */
    private void updateActionButtons() {
		View playButton = findViewById(R.id.lessonPlayButton);
		Button startButton = (Button) findViewById(R.id.lessonStartButton);
		Button updateButton = (Button) findViewById(R.id.lessonUpdateButton);
		Button uninstallButton = (Button) findViewById(R.id.lessonUninstallButton);
		// Start is shown and play hidden by default; the branches below then set every button for
		// the lesson's state.
		playButton.setVisibility(View.GONE);
		startButton.setVisibility(View.VISIBLE);
		// if lesson is installed
		if (lessonItem.hasStartFile()) {
			// for lesson with available update
			if (lessonItem.hasUpdate(this)) {
				// An installed lesson with an update available shows only the update button.
				startButton.setVisibility(View.GONE);
				playButton.setVisibility(View.GONE);
				uninstallButton.setVisibility(View.GONE);
				updateButton.setVisibility(View.VISIBLE);
			} else {
				// for installed lesson
				startButton.setText(R.string.start);
				startButton.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.VISIBLE);
				uninstallButton.setVisibility(View.VISIBLE);
				updateButton.setVisibility(View.GONE);
			}
		} else {
			// for not yet installed or downloaded lesson
			String caption;
			// Caption rule: install if already downloaded; otherwise getPackageSize is parsed as a
			// size, e.g. "2048" gives download plus formatSize(2048), while "0" gives the plain
			// download caption. Parsed as a long, so sizes over 2 GB fit.
			if (lessonItem.isDownloaded()) { 
				caption = getString(R.string.install);
			} else if (Long.parseLong(lessonItem.getPackageSize()) > 0) {
				String size = AndroidUtils.formatSize(Long.parseLong(lessonItem.getPackageSize()));
				caption = getString(R.string.download) + " " + size;
			} else {
				caption = getString(R.string.download);
			}
			startButton.setText(caption);
			updateButton.setVisibility(View.GONE);
			uninstallButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Saves the current score report under the course id from preferences and this lesson's id.
	 */
	private void uploadProgress() {
		String courseId = PreferenceStore.getString(this, "course.id");
		String lessonId = lessonItem.getId();
		ScoreReport meta = progressLoader.fetchDataFile();
		ScoreSaver scoreImpl = new ScoreSaver(this, courseId);
		// Lessons and all other item types are saved through different ScoreSaver methods.
		if (lessonItem.getType() == ItemType.LESSON) {
			scoreImpl.saveLessonScore(lessonId, meta);	
		} else {
			scoreImpl.saveEbookScore(lessonId, meta);
		}
	}

	private void showPages() {
		ListView listView = (ListView) findViewById(R.id.pageList);
		ScoreReport score = progressLoader.fetchDataFile();
		// A missing report and an empty page list both end in the same empty-view message.
		if (score != null) {
			ArrayList<PageResult> pages = score.getPages();
			if (!pages.isEmpty()) {
			    PageAdapter adapter = new PageAdapter(this, R.layout.common_pages_item, pages);
			    listView.setAdapter(adapter);
		    } else {
		    	listView.setEmptyView(findViewById(R.id.pagesMessage));
		    }
		} else {
			listView.setEmptyView(findViewById(R.id.pagesMessage));
		}
			
	}

	private void showProgressStats() {
		ScoreReport score = progressLoader.fetchDataFile();
		// Without a report, the percentage and the three counts come from lessonItem's fields and
		// the time shows as a zero duration.
		if (score != null) {
    		((PercentageView) findViewById(R.id.lessonPerentageView)).setProgress(score.getScorePercent());
			((TextView) findViewById(R.id.lessonHints)).setText(score.getChecksCount());
			((TextView) findViewById(R.id.lessonErrors)).setText(score.getErrorsCount());
			((TextView) findViewById(R.id.lessonMistakes)).setText(score.getMistakeCount());
			// formatDuration takes milliseconds, the report keeps seconds
			((TextView) findViewById(R.id.lessonTime)).setText(DateUtils.formatDuration(score.getTimeSeconds() * 1000));
		} else {
			((PercentageView) findViewById(R.id.lessonPerentageView)).setProgress(lessonItem.getScorePercent());	
			((TextView) findViewById(R.id.lessonHints)).setText(lessonItem.getLink());
			((TextView) findViewById(R.id.lessonErrors)).setText(lessonItem.getThumbnail());
			((TextView) findViewById(R.id.lessonMistakes)).setText(lessonItem.getSortKey());
			((TextView) findViewById(R.id.lessonTime)).setText(DateUtils.formatDuration(0L));
		}
	}    

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// App configuration is initialized again after every configuration change the activity
		// handles itself.
		AppConfig.initApp(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// App configuration is set up before super.onCreate so that anything it prepares exists
		// when the framework recreates fragments.
		AppConfig.initApp(this);
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.common_view_pager_no_drawer);
			NavigationHelper.initToolbarRes(this, R.string.my_content);
			setupPager();
			// Must come before the next lines, which all use lessonItem, and before
			// createReceiver, which captures its id.
			restoreLessonItem(savedInstanceState);
			progressItem = new SyncItem(lessonItem.getType(), lessonItem.getId());
	    	lessonActions = new LessonLauncher(this, lessonItem, progressItem);
			progressLoader = new SynchroTask(this, progressItem);
	    	syncReceiver = createReceiver();
	    	intentFilter = createIntentFilter();
	    	// A launch intent with the play extra set starts the lesson at once if installed,
	    	// otherwise shows a short toast.
	    	if (getIntent().getBooleanExtra("play", false)) {
	    		if (lessonItem.hasStartFile()) {
	    			lessonActions.launchFromStart();
	    		} else {
	    			Toast.makeText(Screen4Lesson.this, getString(R.string.lesson_must_be_downloaded_to_play),
	    					Toast.LENGTH_SHORT).show();
	    		}
	    	}
		} catch (Exception ex) {
			new NorretixException(ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.common_synchro_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			onBackPressed();
			// Handled items return false rather than true, as do the two cases below.
			return false;
		case R.id.webconf_advanced:
			NavigationHelper.openWebConfSettings(this);
			return false;
		case R.id.offline_synchro:
			// The flag is cleared and the menu rebuilt before the service starts, so the item is
			// greyed out at once.
			synchroEnabled = false;
			invalidateOptionsMenu();
			NavigationHelper.startServiceFull(this);
			return false;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so broadcasts sent while paused are not handled
		// here.
		AndroidUtils.unregisterLocalReceiver(this, syncReceiver);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.offline_synchro);
		item.setEnabled(synchroEnabled);
		// A disabled item's icon is drawn at alpha 85 of 255, about a third opaque.
		item.getIcon().setAlpha(synchroEnabled ? 255 : 85);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AndroidUtils.registerLocalReceiver(this, syncReceiver, intentFilter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key that restoreLessonItem reads on recreation.
		outState.putSerializable("key.screen4.lesson.state", lessonItem);
	}
	
	/**
	 * Initializes the lesson details views.
	 */
	public void initLessonViews() {
		try {
	        progressLayout = (LinearLayout) findViewById(R.id.lessonProgressLayout);
	    	progressBar = (ProgressBar) findViewById(R.id.lessonProgressBar);
	    	setButtonListeners();
	    	// Background sync is skipped while the lesson is downloading; the task runs on the
	    	// thread-pool executor rather than the serial default.
	    	if (!lessonItem.isDownloading()) {
		    	LessonSyncTask loader = new LessonSyncTask();
		    	loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    	}
	    	showCourseHeader();
	    	showLessonInfo();
	    	// Stats are shown now from the existing report and drawn again by the task's
	    	// onPostExecute after syncing.
	    	showProgressStats();
	    	updateLessonState();
	    } catch (Exception ex) {
			new NorretixException(ex);
		}
	}

	/**
	 * Initializes the page list view.
	 */
	public void initPagesView() {
		try {
	        setupPageList();
	    	showPages();
	    } catch (Exception ex) {
			new NorretixException(ex);
		}
	}

	/**
	 * An installed lesson launches from the start; otherwise confirmInstall is called.
	 */
	public void onStartButtonClick(View view) {
		try {
			if (lessonItem.hasStartFile()) {
				lessonActions.launchFromStart();
			} else {
				lessonActions.confirmInstall();
			}
		} catch(Exception ex) {
			new NorretixException(ex);
		}
	}

	public void onUninstallButtonClick(View view) {
		try {
			lessonActions.confirmUninstall();
		} catch(Exception ex) {
			new NorretixException(ex);
		}
	}

	public void onUpdateButtonClick(View view) {
		try {
			lessonActions.confirmInstall();
		} catch(Exception ex) {
			new NorretixException(ex);
		}
	}

    /**
     * Synchronizes progress in the background, then refreshes the screen or starts the lesson on
     * the UI thread.
     */
    private class LessonSyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... p) {
			try {
				// Synchronization runs only when the network check passes; otherwise onPostExecute
				// still runs with the old data.
				if (NetworkUtils.isNetworkAvailableOnUiThread(
		    			Screen4Lesson.this, false)) {
					progressLoader.synchronize();
				}
			} catch (Exception ex) {
				new NorretixException(ex);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				// A free lesson is started fresh instead of redrawing its stats and pages.
				if (lessonItem.isFree()) {
					lessonActions.startFresh();
				} else {
					showProgressStats();
					showPages();
				}
			} catch (Exception ex) {
				new NorretixException(ex);
			}
		}
    	
    }
    
}
