/*
 * Installs or uninstalls every lesson of one course per intent, handling intents in sequence on
 * the IntentService worker thread. Install walks the lessons in order and halts at the first
 * lesson where space is short or the course has been canceled by a local broadcast. It then always
 * drops the course from SyncTracker and broadcasts install finished. Uninstall deletes the folders
 * of lessons that have a start file while a notification is shown, between a started broadcast and
 * a finished broadcast. The cancel receiver and handler set up in onCreate serve both paths.
 */
package pl.garrevo.mlibro.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import norretix.exception.NorretixException;
import app.util.AndroidUtils;
import app.util.AppLogger;
import app.util.FolderCleaner;
import app.util.NotificationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.sync.LessonInstaller;
import pl.garrevo.mlibro.sync.SyncTracker;

public class MultiIntentService extends IntentService {

    /**
     * Synchronized because the receiver writes on the main thread while the worker thread reads.
     * Nothing is ever removed, so a later install intent for a canceled course in the same service
     * instance breaks at its first lesson.
     */
    private List<String> canceledCourseIds;
    private BroadcastReceiver cancelReceiver;
    private Handler handler;

    public MultiIntentService() {
        super("MultiIntentService");
    }

    /**
     * Removes every lesson of the list from pending, including lessons this loop already
     * installed.
     */
    private void cleanupLessons(List<Lesson> lessons) {
        for (Lesson lesson : lessons) {
            SyncTracker.removePendingLesson(lesson.getId());
        }
    }

    private BroadcastReceiver createCancelReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String courseId = intent.getStringExtra("mlibro.key.notify.course.id");
                    canceledCourseIds.add(courseId);
                } catch (Exception e) {
                    new NorretixException(e);
                }
            }
        };
    }

    private IntentFilter createCancelFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mlibro.action.course.install.cancel");
        return intentFilter;
    }

    /**
     * Reads the course id and lesson list from the intent. One notification helper is reused for
     * all lessons and retagged before each install.
     */
    private void installCourse(Intent intent) {
        String courseId = intent.getStringExtra("mlibro.key.course.id");
        List<Lesson> lessons = (List<Lesson>) intent.getSerializableExtra("mlibro.key.lesson.items");

        AppLogger.debug("MLIBRO", "SERVICE MultiIntentService install; courseId: " + courseId);

        NotificationHelper notify = new NotificationHelper(this);
        notify.getBuilder().setSmallIcon(android.R.drawable.stat_sys_download);

        for (Lesson lesson : lessons) {
            // Checked before each lesson. For example, if lesson 3 of 5 finds less than 10MB, all
            // 5 are removed from pending, the loop ends, and the finish steps below still run.
            if (!AppConfig.hasMoreThan10MB()) {
                AndroidUtils.showToast(this, handler, R.string.no_available_space);
                AppLogger.warn("MLIBRO", "SERVICE MultiIntentService: " +
                        getString(R.string.no_available_space) + "; courseId: " + courseId);
                cleanupLessons(lessons);
                break;
            }

            // A cancel that arrives while a lesson is installing takes effect at the next lesson.
            if (canceledCourseIds.contains(courseId)) {
                AppLogger.debug("MLIBRO", "SERVICE MultiIntentService canceled; " +
                        "courseId: " + courseId);
                cleanupLessons(lessons);
                break;
            }

            // Lessons that already have a start file are skipped and stay in pending only if no
            // break occurs later.
            if (!lesson.hasStartFile()) {
                notify.setTag(lesson.getId());
                notify.updateTitle(lesson.getTitle());

                new LessonInstaller(this, handler, lesson, notify).install();
            }
        }
        // Reached both after a full loop and after a break, so listeners always receive the
        // finished broadcast.
        SyncTracker.removePendingCourse(courseId);

        AndroidUtils.sendLocalBroadcast(this,
                new Intent("mlibro.action.course.install.finished")
                        .putExtra("mlibro.key.notify.course.id", courseId));
    }

    private void uninstallCourse(Intent intent) {
        String courseId = intent.getStringExtra("mlibro.key.course.id");
        List<Lesson> lessons = (List<Lesson>) intent.getSerializableExtra("mlibro.key.lesson.items");

        AppLogger.debug("MLIBRO", "SERVICE MultiIntentService uninstall; courseId: " + courseId);

        // An empty list sends no broadcasts and shows no notification.
        if (!lessons.isEmpty()) {

            AndroidUtils.sendLocalBroadcast(this,
                    new Intent("mlibro.action.course.uninstall.started")
                            .putExtra("mlibro.key.notify.course.id", courseId));

            NotificationHelper notify = new NotificationHelper(this);
            NotificationCompat.Builder builder = notify.getBuilder();
            builder.setSmallIcon(android.R.drawable.ic_popup_sync);
            builder.setContentTitle(getString(R.string.uninstalling_lessons));
            notify.show();

            for (Lesson lesson : lessons) {
                // Only lessons with a start file have their folder deleted; the notification title
                // follows the lesson being removed.
                if (lesson.hasStartFile()) {
                    notify.updateTitle(lesson.getTitle());
                    FolderCleaner.deleteFolder(this, lesson.getFolder(), false);
                }
            }
            notify.dismiss();

            AndroidUtils.sendLocalBroadcast(this,
                    new Intent("mlibro.action.course.uninstall.finished")
                            .putExtra("mlibro.key.notify.course.id", courseId));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            cancelReceiver = createCancelReceiver();
            IntentFilter intentFilter = createCancelFilter();
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, intentFilter);

            canceledCourseIds = Collections.synchronizedList(new ArrayList<String>());
        } catch (Exception e) {
            new NorretixException(e);
        }
        // Created outside the try so that toasts can still be posted if receiver setup fails.
        handler = new Handler();
        AppLogger.debug("MLIBRO", "SERVICE MultiIntentService created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
        } catch (Exception e) {
            new NorretixException(e);
        }
        AppLogger.debug("MLIBRO", "SERVICE MultiIntentService destroyed");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // Actions other than install and uninstall are ignored.
        if (action.equals("mlibro.action.multi.install")) {
            installCourse(intent);

        } else if (action.equals("mlibro.action.multi.uninstall")) {
            uninstallCourse(intent);
        }
    }
}
