/*
 * Shows the details of one file resource and lets the user download, open or delete it. onCreate
 * takes the Resource from the launching intent or from saved state, builds a broadcast receiver
 * tied to that resource's id, and fills the header, details and buttons through initViews. While
 * the screen is resumed, the receiver listens for download broadcasts and swaps the action buttons
 * for a progress bar until the finished broadcast calls refreshState. Every method reads
 * resourceItem, so it must be loaded before the receiver is built.
 */
package pl.garrevo.mlibro.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import norretix.exception.NorretixException;
import norretix.image.ImageLoader;
import norretix.model.Request;
import app.util.AndroidUtils;
import app.util.AppLogger;
import app.util.PreferenceStore;
import pl.garrevo.lib.ui.DialogHelper;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.Resource;
import pl.garrevo.mlibro.service.ServiceLauncher;
import pl.garrevo.mlibro.sync.SyncTracker;

public class Screen4File extends AppCompatActivity {

	/**
	 * Written to the saved-state bundle so the same resource is shown again after the activity is
	 * recreated.
	 */
	private Resource resourceItem;

	private LinearLayout progressLayout;
	private ProgressBar progressBar;

	/**
	 * Built once in onCreate, registered in onResume and unregistered in onPause, so broadcasts
	 * sent while the screen is paused are not received.
	 */
	private BroadcastReceiver downloadReceiver;
	private IntentFilter downloadFilter;

	// ----------------------------------------------------

	private void bindCourseHeader() {
		// The icon is loaded only when the stored value is non-empty; the title is set even when
		// it is missing.
		String courseIcon = PreferenceStore.getString(this, "course.icon");
		if (courseIcon != null && courseIcon.length() > 0) {
			ImageView view = findViewById(R.id.lessonCourseIcon);
			Request request = new Request(courseIcon, AppConfig.getImageFile(courseIcon));
			ImageLoader.getInstance(this).load(request, view);
		}

		String courseTitle = PreferenceStore.getString(this, "course.title");
		TextView textTitle = findViewById(R.id.lessonCourseName);
		textTitle.setText(courseTitle);
	}

	/**
	 * The receiver has no branch for the two decompress actions, so those broadcasts match the
	 * filter but change nothing on screen.
	 */
	private IntentFilter createDownloadFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("mlibro.action.decompress.started");
		filter.addAction("mlibro.action.decompress.finished");
		filter.addAction("mlibro.action.download.progress");
		filter.addAction("mlibro.action.resource.downloadScoreAndState.start");
		filter.addAction("mlibro.action.resource.downloadScoreAndState.finished");

		return filter;
	}

	private BroadcastReceiver createDownloadReceiver() {
		return new BroadcastReceiver() {

			// Copied when the receiver is created, so loadResourceItem must run before
			// createDownloadReceiver.
			private String resourceId = resourceItem.getId();

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					String resourceIdNotify = intent.getStringExtra("mlibro.key.notify.item.id");

					// Broadcasts for any other resource are skipped; a broadcast without the id
					// extra throws here and ends in the catch block.
					if (resourceIdNotify.equals(resourceId)) {
						if (action.equals("mlibro.action.resource.downloadScoreAndState.start")) {
							showProgress(getString(R.string.download_waiting));
						} else if (action.equals("mlibro.action.download.progress")) {
							// The layout is hidden first because showProgress only acts when it is
							// gone; this lets the label change from waiting to downloading.
							progressLayout.setVisibility(View.GONE);
							showProgress(getString(R.string.downloading));
							// A missing progress extra is read as 0.
							int progressValue = intent.getIntExtra("progress", 0);
							progressBar.setProgress(progressValue);
						} else if (action.equals("mlibro.action.resource.downloadScoreAndState.finished")) {
							onDownloadFinished();
						}
					}
				} catch (Exception e) {
					// The exception is wrapped in a NorretixException that is created but not
					// thrown, so onReceive never passes the failure on.
					new NorretixException(e);
				}
			}
		};
	}

	private void bindLessonDetails() {
		String lessonIcon = resourceItem.getIconUrl();
		if (lessonIcon != null && lessonIcon.length() > 0) {
			ImageView view = findViewById(R.id.lessonIcon);
			Request request = new Request(lessonIcon, AppConfig.getImageFile(lessonIcon));
			ImageLoader.getInstance(this).load(request, view);
		}

		TextView textTitle = findViewById(R.id.lessonTitle);
		textTitle.setText(resourceItem.getTitle());

		// The file name serves as the description; an empty name hides the view, and a null name
		// would throw.
		String description = resourceItem.getFileName();

		TextView textDescription = findViewById(R.id.lessonDescription);
		if (!description.isEmpty()) {
			textDescription.setText(description);
		} else {
			textDescription.setVisibility(View.GONE);
		}
	}

	private void openFile() {
		File file = resourceItem.getFile();
		String mimeType = resourceItem.getType();

		// FileProvider turns the local file into a content URI under this authority, so another
		// app can read it with the read grant added below.
		Uri uri = FileProvider.getUriForFile(this, "pl.garrevo.fileprovider", file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mimeType);
		// setFlags replaces all flags, so it must come before addFlags, or the read-permission
		// grant would be lost.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Thrown when no installed app handles the MIME type; the toast names that type.
			String message = String.format(getString(R.string.file_viewer_message), mimeType);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	private void showRemoveDialog() {
		try {
			final DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Runs only when the user confirms, since the dialog is given no listener for
					// the negative button.
					File file = resourceItem.getFile();
					file.delete();

					AppLogger.info("NORRETIX", "FILE delete: " + file.getName());
					try {
						refreshState();
					} catch (NorretixException e) {
						new NorretixException(e);
					}
				}
			};

			DialogHelper.createConfirmDialog(this,
					getString(R.string.file_remove),
					getString(R.string.file_remove_message),
					callback,
					null).show();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	private void hideActionButtons() {
		findViewById(R.id.lessonStartButton).setVisibility(View.GONE);
		findViewById(R.id.lessonUninstallButton).setVisibility(View.GONE);
	}

	// ----------------------------------------------------

	private void onDownloadFinished() {
		// The layout is hidden so that, if the item is still pending, refreshState's showProgress
		// can show it again with the waiting label.
		progressLayout.setVisibility(View.GONE);
		refreshState();
	}

	private void setButtonListeners() {
		findViewById(R.id.lessonPlayButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFile();
			}
		});

		final Button uninstallButton = findViewById(R.id.lessonUninstallButton);
		uninstallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onUninstallButtonClick(view);
			}
		});
	}

	private void loadResourceItem(Bundle savedInstanceState) {
		// A fresh launch reads the intent extra; a recreation reads the key written in
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			resourceItem = (Resource) getIntent().getSerializableExtra("mlibro.key.file.item");
		} else {
			resourceItem = (Resource) savedInstanceState.getSerializable("key.screen4.file.state");
			AppLogger.info("MLIBRO", "instance_state_restored: resourceItem");
		}
	}

	private void showProgress(String text) {
		// While progress is already visible, calls do nothing, so the first label stays until a
		// caller hides the layout.
		if (progressLayout.getVisibility() == View.GONE) {
			TextView textTitle = findViewById(R.id.lessonProgressLabel);
			textTitle.setText(text);

			progressLayout.setVisibility(View.VISIBLE);
			hideActionButtons();
		}
	}

	private void refreshState() {
		// A lesson still queued in SyncTracker shows the waiting progress instead of buttons.
		if (SyncTracker.hasPendingLesson(resourceItem.getId())) {
			showProgress(getString(R.string.download_waiting));
		} else {
			showDownloadState();
		}
	}

	private void showDownloadState() {
		View playButton = findViewById(R.id.lessonPlayButton);
		Button downloadButton = findViewById(R.id.lessonStartButton);
		Button uninstallButton = findViewById(R.id.lessonUninstallButton);

		// The play button is hidden and the download button shown by default; the branch below
		// then adjusts them for the downloaded state.
		playButton.setVisibility(View.GONE);
		downloadButton.setVisibility(View.VISIBLE);

		if (resourceItem.isDownloaded()) {
			downloadButton.setText(R.string.start);
			playButton.setVisibility(View.VISIBLE);
			uninstallButton.setVisibility(View.VISIBLE);
		} else {
			// The size is stored as text; a non-numeric value throws NumberFormatException, which
			// initViews' catch absorbs when called from there.
			int contentSize = Integer.parseInt(resourceItem.getSize());
			String contentSizeLabel = AndroidUtils.formatSize(contentSize);
			// For example, a size of "2048" gives the download string, a space, then
			// AndroidUtils.formatSize(2048).
			downloadButton.setText(getString(R.string.download) + " " + contentSizeLabel);
			uninstallButton.setVisibility(View.GONE);
		}
	}

	// ----------------------------------------------------

	public void initViews() {
		// refreshState runs last because showProgress reads progressLayout, which must already be
		// assigned.
		try {
			setButtonListeners();
			progressLayout = findViewById(R.id.lessonProgressLayout);
			progressBar = findViewById(R.id.lessonProgressBar);
			bindCourseHeader();
			bindLessonDetails();
			refreshState();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	// ----------------------------------------------------

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The app configuration is initialised again on each configuration change, the same as in
		// onCreate.
		AppConfig.initApp(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// AppConfig is initialised before super.onCreate, so setup done there precedes any view
		// creation.
		AppConfig.initApp(this);
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.screen4_file_details);
			NavigationHelper.initToolbarRes(this, R.string.my_content);

			loadResourceItem(savedInstanceState);
			// Created after loadResourceItem because the receiver copies the resource id when it
			// is built.
			downloadReceiver = createDownloadReceiver();
			downloadFilter = createDownloadFilter();

			initViews();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
			// Back navigation is handled here, and false is returned instead of passing the item
			// to super.
			return false;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AndroidUtils.unregisterLocalReceiver(this, downloadReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AndroidUtils.registerLocalReceiver(this, downloadReceiver, downloadFilter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key that loadResourceItem reads back on recreation.
		outState.putSerializable("key.screen4.file.state", resourceItem);
	}

	/**
	 * Opens the file when it is already downloaded; otherwise starts the resource service, whose
	 * progress then arrives through the download broadcasts.
	 */
	public void onStartButtonClick(View view) {
		try {
			if (resourceItem.isDownloaded()) {
				openFile();
			} else {
				ServiceLauncher.startResourceService(this, resourceItem);
			}
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	/**
	 * Called from the uninstall button listener set in setButtonListeners; deletion waits for the
	 * confirmation dialog.
	 */
	public void onUninstallButtonClick(View view) {
		try {
			showRemoveDialog();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}
}
