/*
 * Installs or uninstalls every lesson of one course, using the lesson list given at construction.
 * A lesson counts as installed when it has a start file. The confirm methods use that test to
 * choose between a dialog, a toast and going straight on. installCourse marks the course and its
 * missing lessons pending in SyncTracker, broadcasts a start and hands the whole list to a
 * service.
 */
package pl.garrevo.mlibro.sync;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;

import norretix.exception.NorretixException;
import app.util.AndroidUtils;
import app.util.NetworkUtils;
import pl.garrevo.lib.ui.DialogHelper;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.service.ServiceLauncher;

public class CourseInstaller {

	private Context context;
	private String courseId;
	private ArrayList<Lesson> lessons;

	public CourseInstaller(Context ctx, ArrayList<Lesson> lessonList, String courseUuid) {
		context = ctx;
		lessons = lessonList;
		courseId = courseUuid;
	}

	/**
	 * Needs only a course id, not an installer instance; the cancel action carries the id under
	 * the same extra key as the started broadcast from installCourse.
	 */
	public static void notifyInstallCancelled(Context context, String courseId) {
		Intent intent = new Intent("mlibro.action.course.install.cancel").putExtra(
				"mlibro.key.notify.course.id", courseId);
		AndroidUtils.sendLocalBroadcast(context, intent);
	}

	/**
	 * True as soon as one lesson has a start file; an empty list gives false, so confirmUninstall
	 * then only shows the already-uninstalled toast.
	 */
	private boolean hasInstalledLesson() {
		boolean isInstalled = false;
		for (Lesson item : lessons) {
			if (item.hasStartFile()) {
				isInstalled = true;
				break;
			}
		}
		return isInstalled;
	}

	/**
	 * True as soon as one lesson lacks a start file; an empty list gives false, so confirmInstall
	 * then reports the selection as installed.
	 */
	private boolean hasMissingLesson() {
		boolean isMissing = false;
		for (Lesson item : lessons) {
			if (!item.hasStartFile()) {
				isMissing = true;
				break;
			}
		}
		return isMissing;
	}

	public void confirmInstall() {
		try {
			if (hasMissingLesson()) {
				boolean isDownloadAllowed = AppConfig.isAlwaysDownloadEnabled(context);
				// The same Wi-Fi confirmation rule as LessonLauncher.confirmInstall applies
				// here.
				if (NetworkUtils.isOnMobileNetwork(context) && !isDownloadAllowed) {
					OnClickListener onOk = new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							installCourse();
						}
					};
					String title = context.getString(R.string.attention);
					String text = context.getString(R.string.download_using_mobile_data);
					// Cancel has no listener, so declining marks nothing pending and sends no
					// broadcast.
					DialogHelper.createDialog(context, title, text, onOk, null).show();
				} else {
					installCourse();
				}
			} else {
				String text = context.getString(R.string.selected_installed);
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	public void confirmUninstall() {
		try {
			if (hasInstalledLesson()) {
				OnClickListener onOk = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						uninstallCourse();
					}
				};
				String title = context.getString(R.string.uninstall_title);
				String text = context.getString(R.string.uninstalling_lessons_message);
				DialogHelper.createDialog(context, title, text, onOk, null).show();
			} else {
				String text = context.getString(R.string.selected_uninstalled);
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			new NorretixException(e);
		}
	}

	/**
	 * When offline this shows a no-network alert and does nothing else. When online, the course is
	 * marked pending before the started broadcast goes out. Only lessons without a start file are
	 * marked pending, yet the service receives the full list.
	 */
	public void installCourse() {
		boolean showAlertDialog = true;
		boolean isOnline = NetworkUtils.isNetworkAvailableOnUiThread(context, showAlertDialog);
		if (isOnline) {
			SyncTracker.addPendingCourse(courseId);
			Intent intent;
			intent = new Intent("mlibro.action.course.install.started").putExtra(
					"mlibro.key.notify.course.id", courseId);
			AndroidUtils.sendLocalBroadcast(context, intent);
			for (Lesson item : lessons) {
				boolean isInstalled = item.hasStartFile();
				if (!isInstalled) {
					String lessonId = item.getId();
					SyncTracker.addPendingLesson(lessonId);
				}
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The preference defaults to false, so the synchronous course install service is used
			// unless that preference holds true.
			boolean enableAsyncCourseInstaller = prefs.getBoolean("pref_enable_async_course_installer", false);
			if (enableAsyncCourseInstaller) {
				ServiceLauncher.startCourseInstallAsync(context, courseId, lessons);
			} else {
				ServiceLauncher.startCourseInstall(context, courseId, lessons);
			}
		}
	}

	/**
	 * Starts the uninstall service at once, with no check and no dialog; confirmUninstall is the
	 * path that asks first.
	 */
	public void uninstallCourse() {
		ServiceLauncher.startCourseUninstall(context, courseId, lessons);
	}

}
