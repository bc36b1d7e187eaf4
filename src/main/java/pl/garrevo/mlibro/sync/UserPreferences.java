/*
 * Stores and reads the current user's login, uuid, access token and cached passwords in
 * PreferenceStore. It also checks the token against the server with a profile request. The uuid is
 * a hash of the server URL plus the lowercased login. Passwords are stored under "user.password."
 * plus that hash, which lets lookups by login and lookups by stored uuid reach the same entry.
 */
package pl.garrevo.mlibro.sync;

import android.content.Context;

import app.util.HashUtils;
import app.util.PreferenceStore;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.data.DataSync;
import pl.garrevo.mlibro.api.UserProfile;
import pl.garrevo.mlibro.request.UserProfileRequest;

public class UserPreferences {

    /**
     * Lowercasing makes the key ignore the login's letter case, and the server URL prefix gives
     * the same login a separate key on each server.
     */
    private static String hashedUserKey(Context context, String login) {
        String rawKey = AppConfig.getServerUrl() + login.toLowerCase();
        return HashUtils.hexHash(rawKey, 8);
    }

    /**
     * True only when a profile request with the stored token returns 200.
     */
    public static boolean isTokenValid(Context context) {
        String token = getToken(context);
        UserProfileRequest request = new UserProfileRequest(token);
        DataSync httpDataSync = new DataSync(context, request);
        return httpDataSync.fetch() == 200;
    }

    /**
     * Computes the key from the login directly, so it finds a password saved after saveLogin for
     * that login and server, whoever is current now.
     */
    public static String getPassword(Context context, String login) {
        return PreferenceStore.getString(context, "user.password." + hashedUserKey(context, login));
    }

    public static String getUserKey(Context context) {
        String uuid = getUuid(context);
        return uuid != null ? "user_" + uuid : null;
    }

    public static String getLogin(Context context) {
        return PreferenceStore.getString(context, "user.login");
    }

    /**
     * Uses the stored uuid, so it returns the password of the last user passed to saveLogin.
     */
    public static String getStoredPassword(Context context) {
        return PreferenceStore.getString(context, "user.password." + getUuid(context));
    }

    public static UserProfile fetchUserInfo(Context context) {
        UserProfileRequest request = new UserProfileRequest(null);
        DataSync httpDataSync = new DataSync(context, request);
        return (UserProfile) httpDataSync.loadData();
    }

    public static String getToken(Context context) {
        return PreferenceStore.getString(context, "user.token");
    }

    public static String getUuid(Context context) {
        return PreferenceStore.getString(context, "user.uuid");
    }

    public static void clearLogin(Context context) {
        PreferenceStore.remove(context, "user.login");
    }

    public static void saveLogin(Context context, String login) {
        PreferenceStore.putString(context, "user.login", login);
        // The uuid is rewritten on every saveLogin, which switches the user that savePassword and
        // getStoredPassword refer to.
        saveUuid(context, hashedUserKey(context, login));
    }

    public static void savePassword(Context context, String password) {
        // Must follow saveLogin for the same user; otherwise the password is filed under the
        // previous user's uuid.
        PreferenceStore.putString(context, "user.password." + getUuid(context), password);
    }

    public static void saveToken(Context context, String token) {
        PreferenceStore.putString(context, "user.token", token);
    }

    private static void saveUuid(Context context, String uuid) {
        PreferenceStore.putString(context, "user.uuid", uuid);
    }
}
