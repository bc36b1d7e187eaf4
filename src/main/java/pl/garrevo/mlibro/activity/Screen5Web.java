/*
 * Shows a lesson or e-book page in a WebView and exchanges data with the page's JavaScript through
 * the WebBridge object registered as AndroidInterface. onCreate restores the start URL, page info,
 * lesson id and SyncItem from the intent or saved state, builds the bridge (which loads stored
 * state and score through SynchroTask) and sets up the toolbar spinner, whose selection picks the
 * view type and loads the start URL. The page pulls its inputs through the bridge's getters and
 * calls hideProgress once rendered. On stop, an editable item asks the page for state and score,
 * and once both arrive the bridge saves them and uploads or stores them. Page events can also jump
 * to another lesson, course or external resource.
 */
package pl.garrevo.mlibro.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import norretix.exception.NorretixException;
import app.util.AndroidUtils;
import app.util.AppLogger;
import app.util.NetworkUtils;
import app.util.PreferenceStore;
import app.webview.FullScreenChromeClient;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.api.CrossLessonItem;
import pl.garrevo.mlibro.api.CrossResourceItem;
import pl.garrevo.mlibro.api.UserProfile;
import pl.garrevo.mlibro.model.ItemType;
import pl.garrevo.mlibro.model.PageResult;
import pl.garrevo.mlibro.model.ScoreReport;
import pl.garrevo.mlibro.model.StateXmlItem;
import pl.garrevo.mlibro.model.SyncItem;
import pl.garrevo.mlibro.sync.LoginHelper;
import pl.garrevo.mlibro.sync.RemoteSync;
import pl.garrevo.mlibro.sync.SynchroManager;
import pl.garrevo.mlibro.sync.SynchroTask;
import pl.garrevo.mlibro.sync.UserPreferences;
import pl.garrevo.mlibro.sync2.CrossLessonModel;
import pl.garrevo.mlibro.sync2.CrossLessonUtilsKt;
import pl.garrevo.mlibro.util.PermissionsKt;
import pl.garrevo.mlibro.webview.WebViewConfigurator;

/**
 * Screen showing a lesson in a web view.
 */
public class Screen5Web extends AppCompatActivity {

	private ProgressBar progressBar;
	private Spinner toolbarSpinner;
	private WebView webView;
	private FullScreenChromeClient chromeClient;
	/**
	 * Item being shown; its enabled flag selects edit mode, where state and score are requested on
	 * stop, or preview mode, where nothing is saved.
	 */
	private SyncItem syncItem;
	/**
	 * View type sent to the page by getViewType; it is not written to the instance state, so
	 * onCreate resets it to DEFAULT.
	 */
	private ViewType viewType;
	/**
	 * Created only for EBOOK items opened in the DEFAULT view; stays null otherwise, so
	 * setCurrentPage ignores page-index reports.
	 */
	private ResourceBrowser pageTracker;
	private String startUrl;
	private String startPage;
	private String pageList;
	private String lessonIdentifier;
	/**
	 * Reset to false by each loadPageUrl and set only by hideProgress; onStop requests state and
	 * score only when it is true, so a page still loading is not asked.
	 */
	private boolean renderingComplete;
	/**
	 * Set in loadPageUrl; hideProgress logs the time elapsed since this value.
	 */
	private long renderingStartTimestamp;

	/**
	 * Names passed to the page; spinner positions 0, 1 and 2 map to these constants in order.
	 */
	private static enum ViewType {
		DEFAULT("default"),
		BOOK("book"),
		BOOKCOVER("bookcover");
		private String viewTypeName;

		private ViewType(String viewTypeName) {
			this.viewTypeName = viewTypeName;
		}

		public String getViewType() {
			return this.viewTypeName;
		}
	}

	/**
	 * Cross-lesson resource.
	 */
	private class CrossResourceTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Path parsed from a __CROSS_RESOURCE_EVENT__ payload.
		 */
		private String resourceUrl;

		CrossResourceTask(String resourceUrl) {
			this.resourceUrl = resourceUrl;
		}

		@Override
		protected Boolean doInBackground(Void... arg) {
			// Runs off the UI thread: logs in and asks RemoteSync for the resource path. False is
			// returned with no network or when any step throws, which makes onPostExecute do
			// nothing.
			try {
				if (NetworkUtils.isNetworkAvailableOnUiThread(Screen5Web.this, true)) {
					LoginHelper.autoLogin(Screen5Web.this);
					RemoteSync rsync = new RemoteSync(Screen5Web.this);
					return rsync.fetchCrossResourcePath(resourceUrl);
				}
			} catch (Exception ex) {
				new NorretixException(ex);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success the fetched data is read back through SynchroManager.parseCrossResources
			// and its redirection URL is handed to whatever app handles ACTION_VIEW; this screen
			// stays open.
			if (result) {
				CrossResourceItem crossResource = SynchroManager.parseCrossResources(Screen5Web.this);
				if (crossResource != null) {
					AppLogger.info("MLIBRO", "webview_cross_resource_redirection_url: " + crossResource.getRedirectionUrl());
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(crossResource.getRedirectionUrl()));
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Check audio permissions.
	 */
	private void checkAudioPermission() {
		// Called from onStart, so the check repeats each time the screen becomes visible; a
		// request is made only when RECORD_AUDIO is not yet granted.
		try {
			boolean permission = PermissionsKt.hasRecordAudioPermission(this);
			AppLogger.info("MLIBRO", "WebView: PERMISSION: RECORD_AUDIO permission is granted: " + permission);
			if (!permission) {
				PermissionsKt.requestRecordAudioPermission(this);
			}
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	/**
	 * Activate page tracker.
	 */
	private void setupPageTracker() {
		// page tracker for e-books
		if (this.syncItem.getType().equals(ItemType.EBOOK) && this.viewType.equals(ViewType.DEFAULT)) {
			// Runs once from onCreate, so the tracker is not created or dropped when the spinner
			// later changes the view type.
			String key = this.syncItem.getKey();
			this.pageTracker = new ResourceBrowser(this, key, this.webView);
		}
	}

	/**
	 * Destroy webview.
	 */
	private void destroyWebView() {
		try {
			// webView is set to null afterwards; onLowMemory and onTrimMemory check for null, so
			// they skip a destroyed view.
			AppLogger.info("MLIBRO", "WebView: destroyed");
			this.webView.destroy();
			this.webView = null;
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	/**
	 * Try to fix width.
	 */
	private void scheduleWidthFix() {
		try {
			// The no-argument Handler posts to the calling thread's looper, so this must be called
			// on the UI thread, as hideProgress does; the zoom runs one second later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					String widthFixed = String.valueOf(zoomOutToFit());
					AppLogger.debug("MLIBRO", "WebView width_fixed: " + widthFixed);
				}
			}, 1000);
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	/**
	 * Restore state from the saved instance or the intent.
	 */
	private void restoreState(Bundle savedInstanceState) {
		// A null bundle means a fresh start, so values come from the launching intent; otherwise
		// they come from the keys written by onSaveInstanceState, which must match these. A
		// missing key yields null.
		if (savedInstanceState == null) {
			this.startUrl = getIntent().getStringExtra("mlibro.key.lesson.start_url");
			this.startPage = getIntent().getStringExtra("mlibro.key.lesson.start_page");
			this.pageList = getIntent().getStringExtra("mlibro.key.lesson.pages");
			this.lessonIdentifier = getIntent().getStringExtra("mlibro.key.lesson.lesson_id");
			this.syncItem = (SyncItem) getIntent().getSerializableExtra(SyncItem.EXTRA_SYNC_ITEM);
		} else {
			this.startUrl = savedInstanceState.getString("key.screen5.web.state.start_url");
			AppLogger.info("MLIBRO", "WebView instance_state_restored: startUrl");
			this.startPage = savedInstanceState.getString("key.screen5.web.state.start_page");
			AppLogger.info("MLIBRO", "WebView instance_state_restored: startPage");
			this.pageList = savedInstanceState.getString("key.screen5.web.state.pages");
			AppLogger.info("MLIBRO", "WebView instance_state_restored: pages");
			this.lessonIdentifier = savedInstanceState.getString("key.screen5.web.state.lesson_id");
			AppLogger.info("MLIBRO", "instance_state_restored: lessonId");
			this.syncItem = (SyncItem) savedInstanceState.getSerializable("key.screen5.web.state.synchro_item");
			AppLogger.info("MLIBRO", "WebView instance_state_restored: synchroItem");
		}
	}

	/**
	 * Setup toolbar.
	 */
	private void setupToolbar() {
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		// These toolbar calls must run after setSupportActionBar, which sets the action bar
		// they act on.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Spinner entries come from R.array.action_list; selectViewType maps their positions to
		// view types.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.action_list, android.R.layout.simple_spinner_dropdown_item);
		this.toolbarSpinner.setVisibility(View.VISIBLE);
		this.toolbarSpinner.setAdapter(adapter);
		this.toolbarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// loadPageUrl is reached only through this path, so the start URL loads when a
				// spinner selection is reported.
				selectViewType(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Nothing is selected, do nothing
			}
		});
	}

	/**
	 * URL loader helper.
	 */
	private void loadPageUrl(String url) {
		// Shows progress and disables the spinner until the page calls hideProgress, so the view
		// type cannot be switched during a load.
		this.progressBar.setVisibility(View.VISIBLE);
		this.toolbarSpinner.setEnabled(false);
		this.renderingComplete = false;
		this.renderingStartTimestamp = System.currentTimeMillis();
		AppLogger.info("MLIBRO", "WebView host: " + (AppConfig.isLocalHttpServerEnabled() ? "localHttpServer" : "filesystem"));
		AppLogger.info("MLIBRO", "WebView url: " + url);
		this.webView.loadUrl(url);
	}

	/**
	 * Load page with specific view type.
	 */
	private void selectViewType(int position) {
		try {
			// Position 1 gives BOOK and 2 gives BOOKCOVER; 0 and any other position fall back to
			// DEFAULT. Reloading startUrl lets the page read the new type through getViewType.
			this.viewType = (position == 0 ? ViewType.DEFAULT : (position == 1 ? ViewType.BOOK : (position == 2 ? ViewType.BOOKCOVER : ViewType.DEFAULT)));
			loadPageUrl(this.startUrl);
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	/**
	 * Fix width.
	 */
	private boolean zoomOutToFit() {
		// Zooms out one step at a time, at most 15 times, stopping at the first refused step. The
		// result is true only if at least one step succeeded before a refusal: a refusal on the
		// first call gives false, success on steps 0 to 2 and a refusal on step 3 gives true, and
		// 15 successes with no refusal also give false.
		boolean zoomed = false;
		int step = 0;
		for (step = 0; step < 15; step++) {
			if (!this.webView.zoomOut()) {
				if (step != 0) {
					zoomed = true;
				}
				AppLogger.debug("MLIBRO", "WebView zoom_out_steps: " + step);
				break;
			}
		}
		return zoomed;
	}

	/**
	 * JavaScript function to call from interface.
	 */
	private void setCurrentPage(String pageIndex) {
		// Ignored unless setupPageTracker created a tracker.
		if (this.pageTracker != null) {
			this.pageTracker.showResources(pageIndex);
		}
	}

	/**
	 * Request the score from JavaScript.
	 */
	public void requestScore() {
		try {
			// Only triggers the page function; the stored score changes only when the page calls
			// setScoreForAndroid.
			this.webView.loadUrl("javascript:getScoreFromJavaScript();");
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	/**
	 * Request the state from JavaScript.
	 */
	public void requestState() {
		try {
			// Only triggers the page function; the stored state changes only when the page calls
			// setStateForAndroid.
			this.webView.loadUrl("javascript:getStateFromJavaScript();");
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	/**
	 * Override back button.
	 */
	@Override
	public void onBackPressed() {
		try {
			// A full-screen custom view from the chrome client is closed first, so back leaves the
			// screen only when none is showing.
			if (this.chromeClient.isCustomViewShowing()) {
				this.chromeClient.onHideCustomView();
			} else {
				super.onBackPressed();
			}
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	/**
	 * Screen rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration config){
		super.onConfigurationChanged(config);
		AppConfig.initApp(this);
	}

	/**
	 * Screen entry point.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// AppConfig.initApp runs before super.onCreate and again on each configuration change.
		AppConfig.initApp(this);
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.screen5_web);
			// Must come before the WebBridge construction below, whose constructor reads syncItem.
			restoreState(savedInstanceState);
			// The view type is not restored, so a recreated screen starts in DEFAULT.
			this.viewType = ViewType.DEFAULT;
			// the web page is loaded in a web view widget
			this.progressBar = (ProgressBar) findViewById(R.id.webprogress);
			this.toolbarSpinner = (Spinner)findViewById(R.id.toolbar_spinner);
			this.webView = (WebView) findViewById(R.id.webkit);
			this.chromeClient = new FullScreenChromeClient(this);
			this.webView.setWebChromeClient(this.chromeClient);
			// The bridge is registered before any load, so the page can call AndroidInterface from
			// its first script; clearCache(true) also drops cached disk files.
			this.webView.addJavascriptInterface(new WebBridge(), "AndroidInterface");
			this.webView.clearCache(true);
			WebViewConfigurator.configure(this, this.webView, WebViewConfigurator.WebConfType.WEBCONF_ADVANCED);
			// Toolbar setup needs the spinner found above, and page-tracker setup needs webView
			// and viewType.
			setupToolbar();
			setupPageTracker();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	/**
	 * Create options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.screen5_web_view_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Low memory warning.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// try to free memory on API 19 and older
		if (this.webView != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			this.webView.freeMemory();
		}
	}

	/**
	 * Events in action bar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Home acts like back, reset_zoom reruns the zoom-out fit, and other items go to the
		// superclass.
		if (itemId != android.R.id.home) {
			if (itemId != R.id.reset_zoom) {
				return super.onOptionsItemSelected(item);
			}
			zoomOutToFit();
			return false;
		}
		onBackPressed();
		return false;
	}

	/**
	 * Save instance state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read in restoreState; viewType is not stored.
		outState.putString("key.screen5.web.state.start_url", this.startUrl);
		outState.putString("key.screen5.web.state.start_page", this.startPage);
		outState.putString("key.screen5.web.state.pages", this.pageList);
		outState.putString("key.screen5.web.state.lesson_id", this.lessonIdentifier);
		outState.putSerializable("key.screen5.web.state.synchro_item", this.syncItem);
	}

	/**
	 * Check audio permission after start app.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		checkAudioPermission();
	}

	/**
	 * Stop app.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try {
			// In edit mode the page is asked for state, then score; WebBridge saves and syncs once
			// both replies arrive, in either order.
			if (this.syncItem.isEnabled()) {
				if (this.renderingComplete) {
					requestState();
					requestScore();
				}
			} else {
				AppLogger.info("MLIBRO", "WebView synchro_not_save: preview mode");
				// destroy webview in preview mode once the screen closes; a screen left for a while
				// keeps it for its return
				if (isFinishing()) {
					destroyWebView();
				}
			}
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	/**
	 * Memory warning.
	 */
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// try to free memory on API 19 and older
		if (this.webView != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			this.webView.freeMemory();
		}
	}

	/**
	 * Interface to javascript.
	 */
	private class WebBridge {
		/**
		 * Each flag is set by its setter and both are cleared together in finishSyncIfReady, so
		 * one sync runs per state-and-score pair.
		 */
		private boolean stateReady = false;
		private boolean scoreReady = false;
		/**
		 * Loads and saves the stored state (meta file) and score (data file) for syncItem.
		 */
		private SynchroTask dataManager;
		private StateXmlItem stateData;
		private ScoreReport scoreData;

		public WebBridge() {
			try {
				// Runs during onCreate, so syncItem must already be restored. If loading fails,
				// the fields stay null and the state and score setters log a warning instead of
				// saving.
				this.dataManager = new SynchroTask(Screen5Web.this, syncItem);
				this.stateData = this.dataManager.fetchMetaFile();
				this.scoreData = this.dataManager.fetchDataFile();
				AppLogger.info("MLIBRO", "WebView mode: " + (syncItem.isEnabled() ? "edit" : "preview"));
				if (this.stateData != null) {
					AppLogger.info("MLIBRO", "WebView state_version: " + this.stateData.getVersion());
				}
				if (this.scoreData != null) {
					AppLogger.info("MLIBRO", "WebView score_version: " + this.scoreData.getVersion());
				}
			} catch (Exception e) {
				new NorretixException(e);
			}
		}

		private void finishSyncIfReady() {
			// Flags are cleared before the upload so a later pair of replies starts a new sync.
			// With network the data is uploaded, otherwise the item is stored; either way a
			// synchro_end local broadcast follows.
			if (this.stateReady && this.scoreReady) {
				this.stateReady = false;
				this.scoreReady = false;
				if (NetworkUtils.isNetworkAvailableOnUiThread(Screen5Web.this, false)) {
					this.dataManager.uploadWithProgress();
				} else {
					this.dataManager.storeSynchroItem();
				}
				AndroidUtils.sendLocalBroadcast(Screen5Web.this, new Intent("synchro_end"));
			}
		}

		private ArrayList<PageResult> parsePageScores(String scoreJson) {
			ArrayList<PageResult> results = new ArrayList<PageResult>();
			// Strips the first and last characters, splits records on ][, then splits each record
			// on semicolons while keeping empty fields; each record needs at least seven fields.
			// For example, [1;2;3;4;5;6;7][8;9;10;11;12;13;14] gives two PageResult entries, the
			// second built from 8 to 14.
			String[] tmp1 = scoreJson.substring(1, scoreJson.length()-1).split("\\]\\[");
			for (String res : tmp1) {
				String[] tmp2 = res.split(";", -1);
				results.add(new PageResult(tmp2[0], tmp2[1], tmp2[2], tmp2[3], tmp2[4], tmp2[5], tmp2[6]));
			}
			return results;
		}

		@JavascriptInterface
		public String getContextMetadataFromAndroid() {
			try {
				// A missing profile is replaced by a default UserProfile so the JSON is still
				// built. The booleans are formatted with %s, giving for example
				// {"isSchoolStudent": true, "isSchoolTeacher": false, "ismLibro": true}; null is
				// returned only if this throws.
				UserProfile userInfo = UserPreferences.fetchUserInfo(Screen5Web.this);
				userInfo = userInfo == null ? new UserProfile() : userInfo;
				// return JSON data stored in a string
				String contextMeta = String.format("{\"isSchoolStudent\": %s, \"isSchoolTeacher\": %s, \"ismLibro\": true}", userInfo.isStudent(), userInfo.isTeacher());
				AppLogger.info("MLIBRO", "WebView context_metadata: " + contextMeta);
				return contextMeta;
			} catch (Exception e) {
				new NorretixException(e);
			}
			return null;
		}

		@JavascriptInterface
		public String getPageIdFromAndroid() {
			// page identifier stored by a cross-lesson event
			String pageId = PreferenceStore.getString(Screen5Web.this, "cross-lesson-page-id");
			// Only a non-null id is removed, so the page gets it once; it is written by the
			// crossLesson branch of setEventDataForAndroid.
			if (pageId != null) {
				AppLogger.info("MLIBRO", "WebView page_id: " + pageId);
				// just get once and then remove
				PreferenceStore.remove(Screen5Web.this, "cross-lesson-page-id");
			}
			return pageId;
		}

		@JavascriptInterface
		public String getPageNumberFromAndroid() {
			// the current page number
			AppLogger.info("MLIBRO", "WebView page_number: " + startPage);
			// Null when the intent or saved state carried no start page.
			return startPage;
		}

		@JavascriptInterface
		public String getPagesFromAndroid() {
			// the information of the pages that should be displayed
			AppLogger.info("MLIBRO", "WebView pages: " + pageList);
			return pageList;
		}

		@JavascriptInterface
		public String getStateFromAndroid() {
			try {
				// Null is returned when no stored state was loaded or reading it throws.
				if (this.stateData != null) {
					String stateIn = this.stateData.getState();
					AppLogger.info("MLIBRO", "WebView state_in: " + stateIn.length());
					return stateIn;
				} else {
					AppLogger.warn("MLIBRO", "WebView state_in: no state data");
				}
			} catch (Exception e) {
				new NorretixException(e);
			}
			return null;
		}

		@JavascriptInterface
		public String getViewType() {
			// the type of the current view ("default", "book", "bookcover")
			AppLogger.info("MLIBRO", "WebView view_type: " + viewType.getViewType());
			return viewType.getViewType();
		}

		@JavascriptInterface
		public void hideProgress() {
			try {
				// JavaScript interface calls arrive on a WebView background thread, so the view
				// changes are posted to the UI thread, which scheduleWidthFix also needs for its
				// Handler.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
						toolbarSpinner.setEnabled(true);
						renderingComplete = true;
						// try to fix scrolling width after view is loaded
						scheduleWidthFix();
						AppLogger.info("MLIBRO", "WebView rendering_time: " + (System.currentTimeMillis() - renderingStartTimestamp));
					}
				});
			} catch (Exception e) {
				new NorretixException(e);
			}
		}

		@JavascriptInterface
		public void printError(String str) {
			// output error message to logcat, to e.g. help debugging
			AppLogger.error("MLIBRO", "WebView javascript_err: " + str);
		}

		@JavascriptInterface
		public void printLog(String str) {
			// output text message to logcat, to e.g. help debugging
			AppLogger.info("MLIBRO", "WebView javascript_log: " + str);
		}

		@JavascriptInterface
		public void setCurrentPageIndex(final String pageIndex) {
			// set the current page
			AppLogger.info("MLIBRO", "WebView page_index: " + pageIndex);
			// Posted to the UI thread, as in hideProgress, so the tracker is called there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						setCurrentPage(pageIndex);
					} catch (Exception e) {
						new NorretixException(e);
					}
				}
			});
		}

		@JavascriptInterface
		public void setEventDataForAndroid(String eventType, String eventData) {
			// jump to another lesson or resource
			AppLogger.info("MLIBRO", "webview_event_type: " + eventType + "; webview_event_data: " + eventData);
			Intent intent;
			// Event types are matched ignoring case. A crossLesson event opens Screen1Tabs with
			// course and resource ids as extras, or just the course id for a course event; any
			// other cross type still opens Screen1Tabs, without extras.
			if (eventType.equalsIgnoreCase("crossLesson")) {
				CrossLessonModel cross = CrossLessonUtilsKt.parseCrossLesson(eventData);
				intent = new Intent(Screen5Web.this, Screen1Tabs.class);
				if (cross.getType().equals("lesson")) {
					// it is lesson-based event
					CrossLessonItem lesson = CrossLessonUtilsKt.findLessonResource(Screen5Web.this, cross.getCourseId(), cross.getLessonId());
					AppLogger.info("MLIBRO", "courseId: " + lesson.getCourseId() + "; resourceId: " + lesson.getResourceId());
					intent.putExtra("cross-lesson-course-id", lesson.getCourseId());
					intent.putExtra("cross-lesson-resource-id", lesson.getResourceId());
					// start from specific page
					String pageId = cross.getPage();
					if (pageId != null) {
						// store page id globally
						AppLogger.info("MLIBRO", "pageId: " + pageId);
						PreferenceStore.putString(Screen5Web.this, "cross-lesson-page-id", pageId);
					}
				} else if (cross.getType().equals("course")) {
					// it is course-based event
					String courseName = CrossLessonUtilsKt.findCourseId(Screen5Web.this, cross.getCourseId());
					AppLogger.info("MLIBRO", "courseId: " + courseName);
					intent.putExtra("cross-lesson-course-id", courseName);
				}
			} else if (eventType.equalsIgnoreCase("GOTO_NEXT_LESSON_IN_COURSE")) {
				// Without a lesson id from the intent or saved state, the event is ignored.
				if (lessonIdentifier == null) {
					return;
				}
				CrossLessonItem lesson = CrossLessonUtilsKt.findNextLesson(Screen5Web.this, lessonIdentifier);
				AppLogger.info("MLIBRO", "courseId: " + lesson.getCourseId() + "; resourceId: " + lesson.getResourceId());
				intent = new Intent(Screen5Web.this, Screen1Tabs.class);
				intent.putExtra("cross-lesson-course-id", lesson.getCourseId());
				intent.putExtra("cross-lesson-resource-id", lesson.getResourceId());
			} else if (eventType.equalsIgnoreCase("__CROSS_RESOURCE_EVENT__")) {
				// A cross-resource event opens the resource through CrossResourceTask and keeps
				// this screen open; a null path is ignored.
				String resourceUrl = CrossLessonUtilsKt.parseCrossResourcePath(eventData);
				if (resourceUrl != null) {
					new CrossResourceTask(resourceUrl).execute();
				}
				return;
			} else {
				// do not process unknown events
				return;
			}
			// Reached only by the crossLesson and next-lesson branches, which both leave this
			// screen.
			startActivity(intent);
			finish();
		}

		@JavascriptInterface
		public void setJsonScoreForAndroid(String jsonScore) {
			// report score in json format
			// not supported here
			AppLogger.warn("MLIBRO", "WebView json_score: " + jsonScore);
		}

		@JavascriptInterface
		public void setScoreForAndroid(String scoreText, String scorePages) {
			// report score in text format
			try {
				AppLogger.info("MLIBRO", "WebView score_out: " + scoreText);
				AppLogger.info("MLIBRO", "WebView score_pages_out: " + scorePages);
				// Needs loaded score data and at least seven characters, so [;;;;] with six is
				// rejected. The outer characters are stripped and the rest is split on semicolons
				// keeping empties, so [85;2;3;1;120] sets score 85, errors 2, checks 3, mistakes 1
				// and time 120, while an empty field keeps the stored value.
				if (this.scoreData != null && scoreText.length() >= 7) {
					String[] tmpText = scoreText.substring(1, scoreText.length()-1).split("\\;", -1);
					String s_score = tmpText[0];
					String s_errors = tmpText[1];
					String s_checks = tmpText[2];
					String s_mistakes = tmpText[3];
					String s_time = tmpText[4];
					if (!s_score.isEmpty()) {
						scoreData.setScoreText(s_score);
					}
					if (!s_errors.isEmpty()) {
						scoreData.setErrorsCount(s_errors);
					}
					if (!s_checks.isEmpty()) {
						scoreData.setChecksCount(s_checks);
					}
					if (!s_mistakes.isEmpty()) {
						scoreData.setMistakeCount(s_mistakes);
					}
					if (!s_time.isEmpty()) {
						scoreData.setTime(s_time);
					}
					// Per-page results replace the stored list only when non-empty page text is
					// sent.
					if (scorePages.length() > 0) {
						scoreData.setPages(parsePageScores(scorePages));
					}
					// The score goes through saveDataFile and the state through saveMetaFile.
					this.dataManager.saveDataFile(scoreData);
					// Marks the score half of the pair after saving; the upload still waits for
					// the state.
					this.scoreReady = true;
					finishSyncIfReady();
				} else {
					AppLogger.warn("MLIBRO", "WebView score_out: no score data");
				}
			} catch (Exception e) {
				new NorretixException(e);
			}
		}

		@JavascriptInterface
		public void setStateForAndroid(String stateOut) {
			// report state
			try {
				// Empty state, or no loaded state data, is not saved and does not count toward the
				// sync pair.
				if (this.stateData != null && stateOut.length() > 0) {
					AppLogger.info("MLIBRO", "WebView state_out_length: " + stateOut.length());
					this.stateData.setState(stateOut);
					this.dataManager.saveMetaFile(this.stateData);
					this.stateReady = true;
					finishSyncIfReady();
				} else {
					AppLogger.warn("MLIBRO", "WebView state_out: no state data");
				}
			} catch (Exception e) {
				new NorretixException(e);
			}
		}
	}
}
