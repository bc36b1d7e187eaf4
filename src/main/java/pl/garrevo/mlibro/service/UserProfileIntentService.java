/*
 * Refreshes the user's session in the background. When SyncTracker grants the profile claim for
 * the stored user id, it logs in automatically and then logs whether a valid token resulted.
 */
package pl.garrevo.mlibro.service;

import android.app.IntentService;
import android.content.Intent;

import app.util.AppLogger;

import pl.garrevo.mlibro.sync.LoginHelper;
import pl.garrevo.mlibro.sync.SyncTracker;
import pl.garrevo.mlibro.sync.UserPreferences;

public class UserProfileIntentService extends IntentService {

    public UserProfileIntentService() {
        super("UserProfileIntentService");
    }

    private void updateUserProfile() {
        String text;
        if (SyncTracker.claimUserProfile(UserPreferences.getUuid(this))) {
            LoginHelper.autoLogin(this);
            // The token is checked after autoLogin, so the result reflects that login attempt; an
            // invalid token logs a warning and returns before the info log.
            if (!UserPreferences.isTokenValid(this)) {
                text = "USER_PROFILE UPDATE: failed";
                AppLogger.warn("MLIBRO", text);
                return;
            }
            text = "USER_PROFILE UPDATE: success";
        } else {
            // A refused claim skips login entirely and only records that no update was needed.
            text = "USER_PROFILE UPDATE: not required";
        }
        AppLogger.info("MLIBRO", text);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.debug("MLIBRO", "SERVICE UserProfileIntentService created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.debug("MLIBRO", "SERVICE UserProfileIntentService destroyed");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        updateUserProfile();
    }
}
