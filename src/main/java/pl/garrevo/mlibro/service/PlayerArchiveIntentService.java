/*
 * Updates the player to the exact version named in the intent, running on the worker thread.
 * onHandleIntent ignores intents without a version. updatePlayerVersion requires network (checked
 * with a toast posted through the main-thread handler), asks PlayerUpdater for that version, and
 * logs the outcome.
 */
package pl.garrevo.mlibro.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import norretix.exception.NorretixException;
import app.util.AppLogger;
import app.util.NetworkUtils;

import pl.garrevo.mlibro.sync.PlayerUpdater;

public class PlayerArchiveIntentService extends IntentService {

    private Handler handler;

    public PlayerArchiveIntentService() {
        super("PlayerIntentService");
    }

    /**
     * result stays false when there is no network or any exception occurs, so both cases log "not
     * updated".
     */
    private void updatePlayerVersion(String version) {
        boolean result = false;
        try {
            if (NetworkUtils.isNetworkAvailableWithToast(this, handler, true)) {
                PlayerUpdater playerUpdater = new PlayerUpdater(this);
                result = playerUpdater.updatePlayerToVersion(true, version);
            }
        } catch (Exception e) {
            new NorretixException(e);
        }

        if (result) {
            AppLogger.info("MLIBRO", "PLAYER: updated to version " + version);
        } else {
            AppLogger.info("MLIBRO", "PLAYER: not updated to version: " + version);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        AppLogger.debug("MLIBRO", "SERVICE PlayerArchiveIntentService created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.debug("MLIBRO", "SERVICE PlayerArchiveIntentService destroyed");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String version = intent.getStringExtra("mlibro.key.version");
        // An intent without a version does nothing.
        if (version != null) {
            updatePlayerVersion(version);
        }
    }
}
