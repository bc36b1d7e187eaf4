/*
 * Checks for a newer player and installs it on the worker thread, but only when more than 10MB is
 * free. The intent's show-message flag feeds both the toast flag and the notify flag of
 * checkPlayerUpdate. The check needs a connection confirmed by ping, and then runs when
 * SyncTracker grants the player slot or when messages were requested. Each call logs exactly one
 * outcome line unless an exception occurs.
 */
package pl.garrevo.mlibro.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import norretix.exception.NorretixException;
import app.util.AndroidUtils;
import app.util.AppLogger;
import app.util.NetworkUtils;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.sync.PlayerUpdater;
import pl.garrevo.mlibro.sync.SyncTracker;

public class PlayerIntentService extends IntentService {

    private Handler handler;

    public PlayerIntentService() {
        super("PlayerIntentService");
    }

    private void checkPlayerUpdate(boolean showToast, boolean showNotify) {
        try {
            String message = null;

            if (NetworkUtils.isOnlineWithPing(this, handler, showNotify)) {

                // claimPlayerSlot is evaluated first, so the slot is taken whenever it is free,
                // even on a requested check. Without a granted slot, an unrequested check logs
                // "not required".
                if (SyncTracker.claimPlayerSlot() || showToast) {
                    // Check for updates
                    PlayerUpdater playerUpdater = new PlayerUpdater(this);

                    if (playerUpdater.isUpdateAvailable()) {
                        // Only the update itself is timed. For example, a start of 1000 ms and an
                        // end of 4500 ms log "time: 3500".
                        long startTime = System.currentTimeMillis();

                        boolean updateOk = playerUpdater.updatePlayer(false);

                        long endTime = System.currentTimeMillis();
                        if (updateOk) {
                            AppLogger.info("MLIBRO", "PLAYER UPDATE: updated to latest version");
                            message = "PLAYER UPDATE time: " + (endTime - startTime);

                        } else {
                            message = "PLAYER UPDATE: failed";
                        }

                    } else {
                        // The current version is shown only when the caller asked for
                        // notifications.
                        if (showNotify) {
                            playerUpdater.showCurrentVersionToast(this, handler);
                        }
                        message = "PLAYER UPDATE: not required";
                    }
                } else {
                    message = "PLAYER UPDATE: not required";
                }
            } else {
                message = "PLAYER UPDATE: no connection";
            }
            AppLogger.info("MLIBRO", message);
        } catch (Exception e) {
            // An exception skips the log line and is only wrapped.
            new NorretixException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        AppLogger.debug("MLIBRO", "SERVICE PlayerIntentService created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.debug("MLIBRO", "SERVICE PlayerIntentService destroyed");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Free space is checked first, so a low-space device never goes online for this check.
        if (AppConfig.hasMoreThan10MB()) {
            boolean showMessage = intent.getBooleanExtra("mlibro.key.show.message", false);
            checkPlayerUpdate(showMessage, showMessage);

        } else {
            AndroidUtils.showToast(this, handler, R.string.no_available_space);
            AppLogger.warn("MLIBRO", "SERVICE PlayerIntentService: " +
                    getString(R.string.no_available_space));
        }
    }
}
