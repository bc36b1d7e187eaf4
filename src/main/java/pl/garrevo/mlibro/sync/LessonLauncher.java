/*
 * Opens a lesson in the Screen5Web activity, and starts or removes its install. launchAtPage needs
 * an installed player and rewrites the start page. It passes the start URL, page id, page list,
 * lesson id and the SyncItem from construction as extras. confirmInstall checks free space for the
 * archive, may ask before using mobile data, then leads to startBackgroundService.
 * confirmUninstall asks first, then deletes the lesson folder in a background task.
 */
package pl.garrevo.mlibro.sync;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;

import norretix.exception.NorretixException;
import app.util.AndroidUtils;
import app.util.AppLogger;
import app.util.FileUtils;
import app.util.FolderCleaner;
import app.util.NetworkUtils;
import pl.garrevo.lib.ui.DialogHelper;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.activity.Screen5Web;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.model.SyncItem;
import pl.garrevo.mlibro.service.ServiceLauncher;

public class LessonLauncher {

	private Context context;
	private Lesson lesson;
	private SyncItem launchExtras;

	public LessonLauncher(Context context, Lesson lesson, SyncItem launchExtras) {
		this.context = context;
		this.lesson = lesson;
		this.launchExtras = launchExtras;
	}

	/**
	 * Unlike the installers' version, a failure here is swallowed and the launch goes on with
	 * whatever start file already exists.
	 */
	private void copyStartPage() {
		try {
			InputStream in = context.getResources().openRawResource(R.raw.start);
			FileOutputStream out = new FileOutputStream(lesson.getStartFile());
			FileUtils.copyStream(in, out);
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	private String defaultStartPage() {
		return "0";
	}

	public void startFresh() {
		boolean resumeHistory = false;
		lesson.setFree(resumeHistory);
		launchFromStart();
	}

	/**
	 * Acts only when isFree is true, and then calls startFresh, which sets free to false; when
	 * free is already false, nothing is launched.
	 */
	public void resumeOrStart() {
		boolean isHistoryReset = lesson.isFree();
		if (isHistoryReset) {
			startFresh();
		}
	}

	public void confirmInstall() {
		// The lesson's archive size must fit; otherwise a toast and a warning log take the place
		// of the install.
		if (AppConfig.hasSpace(lesson.getArchiveSize())) {
			try {
				boolean isDownloadAllowed = AppConfig.isAlwaysDownloadEnabled(context);
				// On mobile data the download is confirmed first, unless downloads always go
				// ahead; otherwise the service starts at once.
				if (NetworkUtils.isOnMobileNetwork(context) && !isDownloadAllowed) {
					OnClickListener onOk = new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startBackgroundService();
						}
					};
					String title = context.getString(R.string.attention);
					String text = context.getString(R.string.download_using_mobile_data);
					DialogHelper.createDialog(context, title, text, onOk, null).show();
				} else {
					startBackgroundService();
				}
			} catch (Exception e) {
				new NorretixException(e);
			}
		} else {
			String text = context.getString(R.string.no_available_space);
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			AppLogger.warn("MLIBRO", context.getString(R.string.no_available_space));
		}
	}

	public void launchFromStart() {
		String pageId = defaultStartPage();
		launchAtPage(pageId);
	}

	public void launchAtPage(String pageId) {
		PlayerUpdater playerUpdate = new PlayerUpdater(context);
		if (playerUpdate.isPlayerInstalled()) {
			// The start page is copied again on every launch, replacing the lesson's start file
			// before the URL points at it.
			copyStartPage();
			Intent intent = new Intent(context, Screen5Web.class);
			String startUrl;
			if (AppConfig.isLocalHttpServerEnabled()) {
				String url = "http://localhost:" + AppConfig.getLocalServerPort();
				startUrl = url + lesson.getStartFile().getPath();
			} else {
				startUrl = "file://" + lesson.getStartFile().getPath();
			}
			intent.putExtra("mlibro.key.lesson.start_url", startUrl);
			intent.putExtra("mlibro.key.lesson.start_page", pageId);
			intent.putExtra("mlibro.key.lesson.pages", lesson.getPages());
			intent.putExtra("mlibro.key.lesson.lesson_id", lesson.getId());
			intent.putExtra(SyncItem.EXTRA_SYNC_ITEM, launchExtras);
			context.startActivity(intent);
		} else {
			String notInstalled = context.getString(R.string.player_not_installed);
			Toast.makeText(context, notInstalled, Toast.LENGTH_SHORT).show();
			String errTag = "MLIBRO";
			AppLogger.warn(errTag, "Player is not installed");
		}
	}

	/**
	 * A lesson already downloaded, with local playback enabled, starts with no network check; any
	 * other case needs the network and shows an alert when offline.
	 */
	public void startBackgroundService() {
		boolean local = AppConfig.isLocalPlaybackEnabled();
		boolean playLocal = lesson.isDownloaded();
		if (local && playLocal) {
			ServiceLauncher.startLessonService(context, lesson);
		} else {
			boolean showAlertDialog = true;
			boolean isOnline = NetworkUtils.isNetworkAvailableOnUiThread(context, showAlertDialog);
			if (isOnline) {
				ServiceLauncher.startLessonService(context, lesson);
			}
		}
	}

	/**
	 * Deletes the lesson folder off the UI thread. On success it sends the same install.finished
	 * action the installers use, carrying the lesson id; on failure it sends nothing.
	 */
	private class UninstallTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... dummy) {
			return FolderCleaner.deleteFolder(context, lesson.getFolder(), true);
		}

		@Override
		protected void onPostExecute(Boolean done) {
			try {
				if (done) {
					Intent intent = new Intent("mlibro.action.lesson.install.finished").putExtra(
							"mlibro.key.notify.item.id", lesson.getId());
					AndroidUtils.sendLocalBroadcast(context, intent);
				}
			} catch (Exception e) {
				new NorretixException(e);
			}
		}
	}

	public void uninstallLesson() {
		UninstallTask task = new UninstallTask();
		task.execute();
	}

	/**
	 * Cancel has no listener, so declining deletes nothing; uninstallLesson itself skips the
	 * dialog.
	 */
	public void confirmUninstall() {
		try {
			OnClickListener onOk = new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					uninstallLesson();
				}
			};
			String title = context.getString(R.string.uninstall_title);
			String text = context.getString(R.string.uninstall_message);
			DialogHelper.createDialog(context, title, text, onOk, null).show();
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

}
