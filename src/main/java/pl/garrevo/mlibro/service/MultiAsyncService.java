/*
 * Installs the lessons of one or more courses in parallel on a pool of three threads, started by
 * intents with the multi-install action. onStartCommand counts each lesson under its course id in
 * pendingInstalls and queues a LessonInstallTask for it. Each task checks free space and
 * cancellation, installs the lesson if it has no start file, and then lowers its course's count
 * under the shared lock. When a course's count reaches zero, the course leaves SyncTracker and an
 * install-finished broadcast is sent. When no course is left, the service stops itself.
 */
package pl.garrevo.mlibro.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import norretix.exception.NorretixException;
import app.util.AndroidUtils;
import app.util.AppLogger;
import app.util.NotificationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.sync.LessonInstaller;
import pl.garrevo.mlibro.sync.SyncTracker;

public class MultiAsyncService extends Service {

    /**
     * Created in onCreate and shut down in onDestroy; shutdown still runs tasks that are already
     * queued but takes no new ones.
     */
    private ExecutorService executor;
    /**
     * Synchronized because the cancel receiver adds to it on the main thread while pool threads
     * read it. Ids are never removed, so a course stays canceled for the rest of this service
     * instance's life.
     */
    private List<String> canceledCourseIds;
    private BroadcastReceiver cancelReceiver;
    private Handler handler;

    /**
     * Guards pendingInstalls, which is a plain HashMap shared between onStartCommand on the main
     * thread and the decrement in each task.
     */
    private Object lock = new Object();
    // lessons still to install, per course
    private Map<String, Integer> pendingInstalls = new HashMap<>();

    /**
     * Records the canceled course id from the broadcast. Tasks check this list only before they
     * start installing, so a lesson that is already installing is not interrupted.
     */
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

    /**
     * Only the course-install cancel action reaches the receiver.
     */
    private IntentFilter createCancelFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mlibro.action.course.install.cancel");
        return intentFilter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            cancelReceiver = createCancelReceiver();
            IntentFilter intentFilter = createCancelFilter();
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, intentFilter);

            // At most three lessons install at once; further lessons wait in the pool's queue.
            executor = Executors.newFixedThreadPool(3);
            canceledCourseIds = Collections.synchronizedList(new ArrayList<String>());
        } catch (Exception e) {
            stopSelf();
            new NorretixException(e);
        }
        // Created outside the try so that it exists even if setup fails. Pool threads post their
        // toasts through it to the main thread.
        handler = new Handler();
        AppLogger.debug("MLIBRO", "SERVICE MultiAsyncService created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
            executor.shutdown();
        } catch (Exception e) {
            new NorretixException(e);
        }
        AppLogger.debug("MLIBRO", "SERVICE MultiAsyncService destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the multi-install action is handled; any other action is ignored.
        if (intent.getAction().equals("mlibro.action.multi.install")) {
            try {
                String courseId = intent.getStringExtra("mlibro.key.course.id");
                List<Lesson> lessons = (List<Lesson>) intent.getSerializableExtra(
                        "mlibro.key.lesson.items");

                AppLogger.debug("MLIBRO", "SERVICE MultiAsyncService install; " +
                        "courseId: " + courseId);

                // The course count is raised before the task is queued, so the task's later
                // decrement always finds an entry. For example, course A with 1 pending lesson
                // that receives 2 more goes 1 → 2 → 3.
                for (Lesson lesson : lessons) {
                    synchronized (lock) {
                        Integer pending = pendingInstalls.get(courseId);
                        pendingInstalls.put(courseId, pending == null ? 1 : pending + 1);

                        LessonInstallTask task = new LessonInstallTask(courseId, lesson);
                        executor.execute(task);
                    }
                }
            } catch (Exception e) {
                stopSelf();
                new NorretixException(e);
            }
        }
        // Not sticky: if the process is killed, the service is not restarted to redo lost
        // installs.
        return Service.START_NOT_STICKY;
    }

    /**
     * Installs one lesson and then settles its course's pending count. The count is settled even
     * when the install throws, so a failed lesson still lets its course finish.
     */
    private class LessonInstallTask implements Runnable {

        private String courseId;
        private Lesson lesson;

        private LessonInstallTask(String courseId, Lesson lesson) {
            this.courseId = courseId;
            this.lesson = lesson;
        }

        /**
         * Drops the lesson from SyncTracker's pending lessons.
         */
        private void cleanupLesson(Lesson lesson) {
            SyncTracker.removePendingLesson(lesson.getId());
        }

        /**
         * The checks run in this order: free space, then cancellation, then start file. A lesson
         * that already has a start file is passed over without installing and without cleanup.
         */
        private void installLesson(String courseId, Lesson lesson) {
            NotificationHelper notify = new NotificationHelper(MultiAsyncService.this);
            notify.getBuilder().setSmallIcon(android.R.drawable.stat_sys_download);

            // Space is checked for each lesson, so a course can stop partway. A short lesson is
            // dropped from pending, and run still counts it as done.
            if (!AppConfig.hasMoreThan10MB()) {
                AndroidUtils.showToast(MultiAsyncService.this, handler,
                        R.string.no_available_space);
                AppLogger.warn("MLIBRO", "SERVICE MultiAsyncService: " +
                        getString(R.string.no_available_space) + "; courseId: " + courseId);
                cleanupLesson(lesson);
                return;
            }

            if (canceledCourseIds.contains(courseId)) {
                AppLogger.debug("MLIBRO", "SERVICE MultiAsyncService canceled; " +
                        "courseId: " + courseId + "; lessonId: " + lesson.getId());

                cleanupLesson(lesson);
                return;
            }

            if (!lesson.hasStartFile()) {
                notify.setTag(lesson.getId());
                notify.updateTitle(lesson.getTitle());

                new LessonInstaller(MultiAsyncService.this, handler,
                        lesson, notify).install();
            }
        }

        @Override
        public void run() {
            try {
                AppLogger.debug("MLIBRO", "SERVICE MultiAsyncService installing: " +
                        lesson.getId());

                try {
                    installLesson(courseId, lesson);
                } catch (Exception e) {
                    // a failed lesson still counts as done for its course
                    new NorretixException(e);
                }

                synchronized (lock) {
                    // The entry always exists here because onStartCommand added it first. For
                    // example, a count of 3 becomes 2; at 0 the entry is removed and the course's
                    // finish is announced.
                    int pending = pendingInstalls.get(courseId) - 1;
                    pendingInstalls.put(courseId, pending);

                    if (pending == 0) {
                        pendingInstalls.remove(courseId);
                        SyncTracker.removePendingCourse(courseId);

                        AndroidUtils.sendLocalBroadcast(MultiAsyncService.this,
                                new Intent("mlibro.action.course.install.finished")
                                        .putExtra("mlibro.key.notify.course.id", courseId));

                        // Stops only when no course is pending, so a course that is still
                        // installing keeps the service alive.
                        if (pendingInstalls.isEmpty()) {
                            stopSelf();
                        }
                    }
                }
            } catch (Exception e) {
                // An unexpected error stops the whole service after being wrapped.
                stopSelf();
                new NorretixException(e);
            }
        }
    }
}
