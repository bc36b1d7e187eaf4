/*
 * Runs a full data synchronization on the IntentService worker thread and exposes a static flag
 * that tells ServiceLauncher whether an instance exists. The flag is set in onCreate and cleared
 * in onDestroy or onTaskRemoved. A run goes ahead only when SyncTracker grants the claim for the
 * stored user id, or when the caller forced it.
 */
package pl.garrevo.mlibro.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import app.util.AppLogger;
import app.util.NotificationHelper;

import pl.garrevo.mlibro.synchronization.SynchronizationTask;
import pl.garrevo.mlibro.sync.SyncTracker;
import pl.garrevo.mlibro.sync.UserPreferences;

public class SynchroIntentService extends IntentService {

    /**
     * Static so it can be read without an instance, and shared across the whole process.
     */
    private static boolean running;
    private Handler handler;

    public SynchroIntentService() {
        super("SynchroIntentService");
    }

    public static boolean isNotRunning() {
        return !isRunning();
    }

    public static boolean isRunning() {
        AppLogger.debug("MLIBRO", "SERVICE SynchroIntentService running: " + running);
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // onCreate runs on the main thread, so this Handler is bound to the main looper before it
        // is handed to SynchronizationTask.
        handler = new Handler();
        AppLogger.debug("MLIBRO", "SERVICE SynchroIntentService created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        AppLogger.debug("MLIBRO", "SERVICE SynchroIntentService destroyed");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction().equals("mlibro.action.synchro.all.data")) {
            boolean forceSynchro = intent.getBooleanExtra("mlibro.key.synchro.force.synchro", false);
            boolean showMessages = intent.getBooleanExtra("mlibro.key.synchro.show.messages", false);

            // claimSynchro is evaluated first, so the claim is still attempted on forced runs;
            // force only overrides a refused claim.
            if (SyncTracker.claimSynchro(UserPreferences.getUuid(this))
                    || forceSynchro) {
                new SynchronizationTask(this, handler, showMessages).synchronizeAll();
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        running = false;
        AppLogger.debug("MLIBRO", "SERVICE SynchroIntentService taskRemoved");

        // When the app's task is removed, the flag is reset and any notifications the app has
        // posted are cancelled.
        NotificationHelper.cancelAllNotifications(this);
    }
}
