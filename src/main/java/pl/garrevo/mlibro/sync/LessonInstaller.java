/*
 * Downloads one lesson's archive, unzips it into the lesson folder and writes the bundled start
 * and test pages. Progress goes to the given NotificationHelper and results appear as toasts.
 * install runs these steps in order and always ends by clearing the lesson's pending mark and
 * broadcasting install.finished, whether or not the install worked. notifyInstallStarted is the
 * static counterpart that sets the mark. Toasts are posted through the handler, so install can run
 * on a thread other than the handler's.
 */
package pl.garrevo.mlibro.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;

import app.download.IndeterminateDecompressingDownloader;
import norretix.exception.NorretixException;
import norretix.model.FilePair;
import norretix.model.Request;
import app.unzip.ProgressUnzipper;
import app.util.AndroidUtils;
import app.util.FileUtils;
import app.util.NotificationHelper;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.util.DownloadTaskFactory;

public class LessonInstaller {

	private Context context;
	private Handler handler;
	private Lesson lesson;
	private NotificationHelper progress;

	public LessonInstaller(Context context, Handler handler, Lesson lesson, NotificationHelper progress) {
		this.context = context;
		this.handler = handler;
		this.lesson = lesson;
		this.progress = progress;
	}

	/**
	 * Overwrites the lesson's start file with the raw start resource; it returns false on any
	 * failure, and that makes the whole install count as failed.
	 */
	private boolean copyStartPage() {
		try {
			InputStream in = context.getResources().openRawResource(R.raw.start);
			FileOutputStream out = new FileOutputStream(lesson.getStartFile());
			FileUtils.copyStream(in, out);
			return true;
		} catch (Exception e) {
			new NorretixException(e);
			return false;
		}
	}

	private boolean copyTestPage() {
		try {
			InputStream in = context.getResources().openRawResource(R.raw.test);
			FileOutputStream out = new FileOutputStream(lesson.getTestFile());
			FileUtils.copyStream(in, out);
			return true;
		} catch (Exception e) {
			new NorretixException(e);
			return false;
		}
	}

	private boolean unzipLesson() {
		FilePair files = new FilePair(lesson.getZipFile(), lesson.getFolder());
		progress.updateText(context.getString(R.string.installing_lesson));
		ProgressUnzipper unzipper = new ProgressUnzipper(context, progress);
		unzipper.addExcludes("icplayer/");
		unzipper.addExcludes("javascript/");
		return unzipper.unzip(files);
	}

	/**
	 * Returns the raw status code, and only 200 counts as success. On failure a toast is shown
	 * here: 403 gets the device-limit text, and any other code, say 404, is put into the download
	 * error text.
	 */
	private int downloadArchive() {
		Request task = DownloadTaskFactory.createTaskForFile(context, lesson.getDownloadUrl(), lesson.getZipFile());
		task.setVersion(lesson.getVersion());
		progress.updateText(context.getString(R.string.downloading_lesson));
		IndeterminateDecompressingDownloader downloader = new IndeterminateDecompressingDownloader(context, progress);
		int code = downloader.download(task);
		boolean isValid = code == 200;
		if (!isValid) {
			String message = code == 403 ? context.getString(R.string.device_limit) : String.format(
					context.getString(R.string.download_error), code);
			showToast(message);
		}
		return code;
	}

	/**
	 * Example traces: 200 with a working unzip and both pages copied marks the lesson installed
	 * and shows the positive toast. 200 with a failed unzip shows the negative toast. 403 returns
	 * false after the single device-limit toast. 500 shows the download error and then the
	 * negative toast as well.
	 */
	private boolean downloadAndInstall() {
		boolean isInstalled = false;
		int code = downloadArchive();
		boolean isDownloaded = code == 200;
		if (isDownloaded && unzipLesson()) {
			// installed only with both pages in place
			isInstalled = copyStartPage() && copyTestPage();
		}
		String message;
		// the messages name the lesson (getTitle); its title slot holds the download URL
		if (isInstalled) {
			lesson.markInstalled(context);
			message = String.format(context.getString(R.string.lesson_installed_positive),
					lesson.getTitle());
		} else if (code == 403) {
			// the device limit message has already been shown
			return isInstalled;
		} else {
			message = String.format(context.getString(R.string.lesson_installed_negative),
					lesson.getTitle());
		}
		showToast(message);
		return isInstalled;
	}

	private static void notifyInstallFinished(Context context, String lessonId) {
		SyncTracker.removePendingLesson(lessonId);
		Intent intent = new Intent("mlibro.action.lesson.install.finished").putExtra(
				"mlibro.key.notify.item.id", lessonId);
		AndroidUtils.sendLocalBroadcast(context, intent);
	}

	public static void notifyInstallStarted(Context context, String lessonId) {
		SyncTracker.addPendingLesson(lessonId);
		Intent intent = new Intent("mlibro.action.lesson.install.start").putExtra(
				"mlibro.key.notify.item.id", lessonId);
		AndroidUtils.sendLocalBroadcast(context, intent);
	}

	private void showToast(final String message) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}

		});
	}

	/**
	 * The progress notification is dismissed and the finish broadcast is sent even after a failed
	 * install, so the broadcast alone does not mean success.
	 */
	public void install() {
		progress.show();
		downloadAndInstall();
		progress.dismiss();
		notifyInstallFinished(context, lesson.getId());
	}

}
