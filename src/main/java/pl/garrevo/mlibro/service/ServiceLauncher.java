/*
 * Static helpers that build explicit Intents for the app's background services and start each one
 * with Context.startService. Each method packs its arguments as extras under fixed string keys,
 * and some also set an action string that the receiving service checks. Lesson and synchronization
 * starts are guarded, so a duplicate request is dropped rather than queued.
 */
package pl.garrevo.mlibro.service;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.model.Resource;
import pl.garrevo.mlibro.sync.LessonInstaller;
import pl.garrevo.mlibro.sync.SyncTracker;

public class ServiceLauncher {

    /**
     * Background tasks
     */

    /**
     * Resource Service
     */
    public static void startResourceService(Context context, Resource resourceItem) {
        Intent intent = new Intent(context, ResourceIntentService.class);
        intent.putExtra("mlibro.key.resource.item", resourceItem);
        context.startService(intent);
    }

    /**
     * Lessons Service
     */
    public static void startLessonService(Context context, Lesson lessonItem) {
        // A lesson whose id SyncTracker already reports as pending is ignored entirely: no install
        // notice is sent and no intent is started, so repeated calls for one lesson do not queue
        // duplicate work.
        if (!SyncTracker.hasPendingLesson(lessonItem.getId())) {
            // The install notice is sent before the intent is started.
            LessonInstaller.notifyInstallStarted(context, lessonItem.getId());

            Intent intent = new Intent(context, LessonIntentService.class);
            intent.putExtra("mlibro.key.lesson.item", lessonItem);
            context.startService(intent);
        }
    }

    /**
     * Course Service
     */
    public static void startCourseInstallAsync(Context context, String courseId, ArrayList<Lesson> items) {
        // Same action and extras as startCourseInstall; only the target service differs, so
        // callers choose between MultiAsyncService and MultiIntentService by which method they
        // call.
        Intent intent = new Intent(context, MultiAsyncService.class);
        intent.setAction("mlibro.action.multi.install");
        intent.putExtra("mlibro.key.course.id", courseId);
        // ArrayList implements Serializable, so the list travels as a Serializable extra and is
        // read back under the same key.
        intent.putExtra("mlibro.key.lesson.items", items);
        context.startService(intent);
    }

    public static void startCourseInstall(Context context, String courseId, ArrayList<Lesson> items) {
        Intent intent = new Intent(context, MultiIntentService.class);
        intent.setAction("mlibro.action.multi.install");
        intent.putExtra("mlibro.key.course.id", courseId);
        intent.putExtra("mlibro.key.lesson.items", items);
        context.startService(intent);
    }

    public static void startCourseUninstall(Context context, String courseId, ArrayList<Lesson> items) {
        Intent intent = new Intent(context, MultiIntentService.class);
        // Install and uninstall share the service and extras; only this action string tells them
        // apart.
        intent.setAction("mlibro.action.multi.uninstall");
        intent.putExtra("mlibro.key.course.id", courseId);
        intent.putExtra("mlibro.key.lesson.items", items);
        context.startService(intent);
    }

    /**
     * Player Archive Service
     */
    public static void startPlayerArchive(Context context, String version) {
        Intent intent = new Intent(context, PlayerArchiveIntentService.class);
        intent.putExtra("mlibro.key.version", version);
        context.startService(intent);
    }

    /**
     * Player Service
     */
    public static void startPlayer(Context context, boolean showMessage) {
        Intent intent = new Intent(context, PlayerIntentService.class);
        intent.putExtra("mlibro.key.show.message", showMessage);
        context.startService(intent);
    }

    public static void startPlayerIfReady(Context context) {
        // The player update starts only when auto-update is enabled in AppConfig, and then always
        // without a message.
        if(AppConfig.isPlayerAutoUpdateEnabled(context)) {
            startPlayer(context, false);
        }
    }

    /**
     * User Profile Service
     */
    public static void startUserProfile(Context context) {
        Intent intent = new Intent(context, UserProfileIntentService.class);
        context.startService(intent);
    }

    /**
     * Synchronization Service
     */
    public static void startSynchro(Context context, boolean forceSynchro, boolean showMessages) {
        // The flag is set in SynchroIntentService.onCreate and cleared in onDestroy or
        // onTaskRemoved, so a request made while the service exists is dropped rather than queued
        // behind the current run.
        if(SynchroIntentService.isNotRunning()) {
            Intent intent = new Intent(context, SynchroIntentService.class);
            intent.setAction("mlibro.action.synchro.all.data");
            intent.putExtra("mlibro.key.synchro.force.synchro", forceSynchro);
            intent.putExtra("mlibro.key.synchro.show.messages", showMessages);
            context.startService(intent);
        }
    }
}
