/*
 * Logs in against the server with a login and password or with a token. When offline, or when the
 * server answers with certain error codes, it falls back to a password cached on the device.
 * Successful logins store the access token and, when asked, the login and password through
 * UserPreferences. autoLogin replays either path from stored data, and clearSession wipes the
 * login and in-memory sync state. Error feedback is shown as toasts posted to the main looper.
 */
package pl.garrevo.mlibro.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.util.NetworkUtils;
import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.data.DataSync;
import pl.garrevo.mlibro.api.UserCredentials;
import pl.garrevo.mlibro.request.LoginRequest;
import pl.garrevo.mlibro.request.RefreshTokenRequest;

public class LoginHelper {

    /**
     * Returns true only on a 200 response or a matching cached password. With remember false the
     * token is still saved, but no login or password is stored for isLoggedIn or autoLogin to
     * find.
     */
    public static boolean login(final Context context, final String login, String password, boolean remember) {
        boolean success = false;
        // 1. Check connectivity
        if (NetworkUtils.isOnlineWithPingOnUiThread(context, false)) {
            // 2. Authenticate against the server
            DataSync httpDataSync = new DataSync(context, new LoginRequest(login, password));
            int responseCode = httpDataSync.submit();
            if (responseCode == 200) {
                // 3. Save credentials
                UserCredentials userCredentials = (UserCredentials) httpDataSync.loadData();
                UserPreferences.saveToken(context, userCredentials.getAccessToken());
                if (remember) {
                    // saveLogin must come before savePassword. It sets the stored uuid from this
                    // login, and savePassword files the password under that uuid, which is also
                    // the key getPassword(login) computes later.
                    UserPreferences.saveLogin(context, login);
                    UserPreferences.savePassword(context, password);
                    AppConfig.resetUser(context);
                }
                success = true;
            } else if (responseCode == 599 || responseCode == 601
                    || responseCode == 502) {
                // For 599, 601 or 502 a password already stored for this login is checked instead
                // of failing outright.
                if (hasStoredUser(context, login)) {
                    success = verifyStoredPassword(context, login, password);
                } else {
                    if (responseCode == 502) {
                        showServerNotFound(context, responseCode);
                    } else {
                        showConnectionError(context, responseCode);
                    }
                    success = false;
                }
            } else if (responseCode == 600) {
                showConnectionError(context, responseCode);
            } else {
                success = false;
                showWrongAuthorization(context, responseCode);
            }
        } else {
            // No connectivity — allow offline login with cached credentials
            if (hasStoredUser(context, login)) {
                success = verifyStoredPassword(context, login, password);
            } else {
                showUnknownUser(context);
                success = false;
            }
        }
        return success;
    }

    /**
     * On 200 this stores the new access token and keeps the returned refresh token in
     * AppConfig.deeplinkToken, so a later autoLogin uses that token. Any other code, or being
     * offline, returns false with no toast.
     */
    public static boolean loginWithToken(final Context context, String token, boolean remember) {
        boolean success = false;
        // 1. Check connectivity
        if (NetworkUtils.isOnlineWithPingOnUiThread(context, false)) {
            // 2. Authenticate with token
            DataSync httpDataSync = new DataSync(context, new RefreshTokenRequest(token));
            if (httpDataSync.submit() == 200) {
                // 3. Save credentials
                UserCredentials userCredentials = (UserCredentials) httpDataSync.loadData();
                String accessToken = userCredentials.getAccessToken();
                String refreshToken = userCredentials.getRefreshToken();
                UserPreferences.saveToken(context, accessToken);
                AppConfig.deeplinkToken = refreshToken;
                if (remember) {
                    UserPreferences.saveLogin(context, userCredentials.username());
                    AppConfig.resetUser(context);
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * Only the stored login is removed. The token, uuid and cached passwords stay, so
     * verifyStoredPassword can still let that user in offline afterward.
     */
    public static void clearSession(Context context) {
        UserPreferences.clearLogin(context);
        SyncTracker.reset();
        CourseListCache.reset();
        DeeplinkState.resetDeeplinkFlag();
    }

    /**
     * A null stored password never equals the given one, so that case returns false. On a match it
     * re-saves the login and password, which points the stored uuid at this user so
     * getStoredPassword resolves to them.
     */
    private static boolean verifyStoredPassword(Context context, String login, String password) {
        boolean valid;
        String storedPassword = UserPreferences.getPassword(context, login);
        if (password.equals(storedPassword)) {
            UserPreferences.saveLogin(context, login);
            UserPreferences.savePassword(context, password);
            valid = true;
        } else {
            valid = false;
        }
        return valid;
    }

    /**
     * Returns -1 when offline, otherwise the raw submit code; nothing is saved and no toast is
     * shown.
     */
    public static int checkCredentials(Context context, String login, String password) {
        int result = -1;
        if (NetworkUtils.isOnlineWithPingOnUiThread(context, false)) {
            DataSync httpDataSync = new DataSync(context, new LoginRequest(login, password));
            result = httpDataSync.submit();
        }
        return result;
    }

    private static boolean hasStoredUser(Context context, String login) {
        return UserPreferences.getPassword(context, login) != null;
    }

    public static boolean isLoggedIn(Context context) {
        // Also true for a deeplink session with no stored login.
        return UserPreferences.getLogin(context) != null || AppConfig.fromDeeplink;
    }

    /**
     * Passes remember false, so a replay does not rewrite the login or password. The password path
     * reads the entry under the current uuid through getStoredPassword.
     */
    public static void autoLogin(Context context) {
        if (AppConfig.fromDeeplink) {
            String token = AppConfig.deeplinkToken;
            if (token != null) {
                loginWithToken(context, token, false);
            }
        } else {
            String login = UserPreferences.getLogin(context);
            String password = UserPreferences.getStoredPassword(context);
            if (login != null && password != null) {
                login(context, login, password, false);
            }
        }
    }

    private static void showConnectionError(Context context, int code) {
        showCodedToast(context, R.string.connection_problems, code);
    }

    // Posted to the main looper, as autoLogin also runs with a Service context
    private static void showToast(Context context, final int messageId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(messageId), Toast.LENGTH_LONG).show();
            }
        });
    }

    private static void showCodedToast(Context context, final int messageId, final int code) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(messageId) + " (code: " + code + ")", Toast.LENGTH_LONG).show();
            }
        });
    }

    private static void showServerNotFound(Context context, int code) {
        showCodedToast(context, R.string.server_not_found, code);
    }

    private static void showWrongAuthorization(Context context, int code) {
        showCodedToast(context, R.string.wrong_authorization, code);
    }

    private static void showUnknownUser(Context context) {
        showToast(context, R.string.unknown_user);
    }
}
