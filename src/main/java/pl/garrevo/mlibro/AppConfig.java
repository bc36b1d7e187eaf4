/*
 * Holds app-wide settings in static fields: the server URL, the UI language, debug logging, and
 * the external and internal folders the app stores data in. MlibroApplication calls
 * initDirectories first, which fills the external folder fields that setupInstance and the folder
 * getters read. initApp then loads preference defaults and sets up, in order, debug, server,
 * language, instance folder and user folder. Each value read from preferences stays cached until a
 * reset method clears it and reruns its setup. The context-based checks read SharedPreferences on
 * every call, while several feature flags are fixed constants.
 */
package pl.garrevo.mlibro;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import norretix.exception.NorretixException;
import app.util.AndroidUtils;
import app.util.AppLogger;

import java.io.File;
import java.util.Locale;

import pl.garrevo.mlibro.sync.ServerPrefs;
import pl.garrevo.mlibro.sync.UserPreferences;

public class AppConfig {

    // Deeplink, initialized in Screen1Deeplink
    public static boolean fromDeeplink = false;
    // Session token of a deeplink login, used to log in again (LoginHelper)
    public static String deeplinkToken = null;

    /**
     * Null until setupLanguage reads it; setServerUrl and resetLanguage are the other writers.
     */
    private static String language;
    /**
     * A value passed for the mlibro.server system property replaces the built-in URL for the whole
     * process.
     */
    private static String defaultServerUrl = System.getProperty("mlibro.server", "https://api-server.example");
    private static String defaultLanguage = "en";

    /**
     * Stays null while UserPreferences has no user key, so callers of getUserFolder must handle
     * null.
     */
    private static File userFolder;
    private static File instanceFolder;
    public static String appTag;

    private static String apiPath = "/api";
    private static String apiV2Path = "/api/v2";

    private static File baseDir;
    private static File dataDir;
    private static File tmpDir;
    private static File imageDir;
    private static File logDir;
    private static File instancesDir;
    private static File downloadsDir;
    private static Context context = null;
    /**
     * Set by setupDebug and never cleared.
     */
    private static boolean configured = false;

    public static void initApp(Context context) {
        // With readAgain false, the defaults from R.xml.preferences are written only if they were
        // never applied before, so values the user chose are kept.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        // Runs before the other steps, so their AppLogger.debug lines come after the debuggable
        // flag is set.
        setupDebug(context);
        setupServer(context);
        setupLanguage(context);
        setupInstance();
        setupUserFolder(context);
        logAppProperties();
        // Keeps the context of the last initApp call; activities call initApp in onCreate, so
        // getContext returns the most recently created one.
        setContext(context);
    }

    /**
     * Clearing the cached folder makes setupUserFolder read the user key again; with no key, the
     * folder stays null.
     */
    public static void resetUser(Context context) {
        userFolder = null;
        setupUserFolder(context);
    }

    public static void resetDebug(Context context) {
        setupDebug(context);
    }

    /**
     * Clears the cached language so setupLanguage reads pref_language again during the full
     * initApp run.
     */
    public static void resetLanguage(Context context) {
        language = null;
        initApp(context);
    }

    /**
     * Both fields are cleared so initApp reloads pref_server and builds the instance folder again
     * from ServerPrefs.getServerHash().
     */
    public static void resetServer(Context context) {
        serverUrl = null;
        instanceFolder = null;
        initApp(context);
    }

    /**
     * Resolves the app-specific external storage area and its named subfolders; baseDir is the
     * root that receives the .nomedia marker.
     */
    public static void initDirectories(Context context) {
        baseDir = context.getExternalFilesDir("");
        dataDir = context.getExternalFilesDir("data");
        tmpDir = context.getExternalFilesDir("tmp");
        imageDir = context.getExternalFilesDir("image");
        logDir = context.getExternalFilesDir("log");
        instancesDir = context.getExternalFilesDir("instances");
        downloadsDir = context.getExternalFilesDir("downloads");
        setupFolders();
    }
    
    private static void setupFolders() {
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        if (!instancesDir.exists()) {
            instancesDir.mkdirs();
        }
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs();
        }
        initNoMedia();
    }

    /**
     * A .nomedia file tells the Android media scanner to skip this tree, so images stored here do
     * not show up in gallery apps.
     */
    private static void initNoMedia() {
        try {
            File file = new File(baseDir, ".nomedia");
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            new NorretixException(e);
        }
    }

    /**
     * The preference is read only while language is null, but the locale is written to the
     * resources on every call, so each initApp reapplies it; for example pref_language "pl" gives
     * Locale("pl").
     */
    private static void setupLanguage(Context context) {
        if (language == null) {
            language = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("pref_language", defaultLanguage);
            AppLogger.debug("MLIBRO_CONFIG", "lang: " + language);
        }
        Configuration conf = context.getResources().getConfiguration();
        conf.locale = new Locale(language);
        context.getResources().updateConfiguration(conf, null);
    }

    private static String serverUrl;
    /**
     * Reads pref_server once, falling back to defaultServerUrl; later calls keep the cached value
     * until resetServer clears it.
     */
    private static void setupServer(Context context) {
        if (serverUrl == null) {
            serverUrl = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("pref_server", defaultServerUrl);
            AppLogger.debug("MLIBRO_CONFIG", "web_server: " + serverUrl);
        }
	}

    // Switching the server also resets the language to the default one
    public static void setServerUrl(String url) {
        serverUrl = url;
        language = defaultLanguage;
        AppLogger.debug("MLIBRO_CONFIG", "web_server: " + serverUrl);
    }

    /**
     * Each user key gets its own folder under the internal files dir, for example data/<userKey>;
     * a null key leaves the field null, and the next initApp tries again.
     */
    private static void setupUserFolder(Context context) {
        if (userFolder == null) {
            String userKey = UserPreferences.getUserKey(context);
            if (userKey != null) {
                File file = new File(context.getFilesDir(), "data/" + userKey);
                if (!file.exists()) {
                    file.mkdirs();
                }
                userFolder = file;
            }
            AppLogger.debug("MLIBRO_CONFIG", "user_folder: " + userFolder);
        }
    }

    /**
     * Each server hash gets its own folder under instancesDir, which is created when missing.
     */
    private static void setupInstance() {
        if (instanceFolder == null) {
            String hash = ServerPrefs.getServerHash();
            File file = new File(instancesDir, hash);
            if (!file.exists()) {
                file.mkdirs();
            }
            instanceFolder = file;
            AppLogger.debug("MLIBRO_CONFIG", "instance_folder: " + instanceFolder);
        }
    }

    private static void logAppProperties() {
        AppLogger.debug("MLIBRO_CONFIG", "app_version: " + appVersion());
        AppLogger.debug("MLIBRO_CONFIG", "use_local_http_server: " + isLocalHttpServerEnabled());
        AppLogger.debug("MLIBRO_CONFIG", "use_download_manager: " + useDownloadManager());
    }

    private static void setupDebug(Context context) {
        AppLogger.setDebuggable("MLIBRO_CONFIG", isDebugLogEnabled(context));
        configured = true;
    }

    /**
     * True for a debuggable build or when the user turned on pref_debug_print_logs; either one is
     * enough.
     */
    public static boolean isDebugLogEnabled(Context context) {
        boolean isDebugTest = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        boolean isDebug = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_debug_print_logs", false);
        return isDebugTest || isDebug;
    }

    // "1" is the default value of pref_lesson_download
    public static boolean isAlwaysDownloadEnabled(Context context) {
        // Only the value "2" enables this; the default "1" and any other value return false.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_lesson_download", "1").equals("2");
    }

    public static boolean isPlayerAutoUpdateEnabled(Context context) {
        // Inverts the disable preference, so auto-update is on unless the user sets it off.
        return !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_debug_player_disable_autoupdate", false);
    }

    /**
     * Becomes true once setupDebug has run, through initApp or resetDebug.
     */
    public static boolean isAppConfigured() {
		return configured;
	}
    
	public static boolean useDownloadManager() {
		return false;
	}

    public static String appVersion() {
        return "4.15.0";
    }

	public static String getLanguage() {
		return language;
	}

    public static String getServerDefaultUrl() {
        return defaultServerUrl;
    }

	public static String getServerUrl() {
		return serverUrl;
	}

    public static String getDefaultApiUrl() {
        return defaultServerUrl + apiPath;
    }

    public static String getDefaultApiV2Url() {
        return defaultServerUrl + apiV2Path;
    }

    /**
     * Appends the path to the cached server URL, for example a server URL plus "/api"; this needs
     * initApp to have run, as serverUrl is null before that.
     */
    public static String getApiUrl() {
        return serverUrl + apiPath;
    }

    public static String getApiV2Url() {
        return serverUrl + apiV2Path;
    }

	public static Context getContext() {
		return context;
	}

    public static void setContext(Context context) {
		AppConfig.context = context;
	}

	public static String getPackageName() {
		return "pl.garrevo.mlibro";
	}

	public static int getLocalServerPort() {
		return 8080;
	}

    public static boolean isLocalHttpServerEnabled() {
        return true;
    }

    // Lessons play from the device through the local HTTP server
    public static boolean isLocalPlaybackEnabled() {
        return isLocalHttpServerEnabled();
    }

    public static File getInstanceFolder() {
        return instanceFolder;
    }

    public static File getUserFolder() {
        return userFolder;
    }

	public static File getDownloadFolder() {
        return downloadsDir;
    }

    public static File getInstanceBaseDir() {
        return instancesDir;
    }

	public static File getTmpDir() {
        return tmpDir;
    }

    public static File getDataDir() {
        return dataDir;
    }

    public static File getLogDir() {
        return logDir;
    }

	public static long getAvailableBytes() {
		// Usable bytes on the volume that holds dataDir.
		return dataDir.getUsableSpace();
  	}

    public static boolean hasMoreThan10MB() {
        // 1024*1024*10 is 10,485,760 bytes.
        return hasSpace(1024*1024*10);
    }

    public static boolean hasSpace(long bytes) {
        long availableBytes = getAvailableBytes();
        // A strict comparison: available space equal to the requested size counts as not enough.
        boolean haveSpace = availableBytes > bytes;
        if (!haveSpace) {
            String size1 = AndroidUtils.formatSize(availableBytes);
            String size2 = AndroidUtils.formatSize(bytes);
            AppLogger.warn("MLIBRO_CONFIG", 
                    "Space available: " + size1 + "; space required: " + size2);
        }
        return haveSpace;
    }

    /**
     * Gives the same result as hasSpace and also logs the raw byte counts, at info when there is
     * room and at warn otherwise, so a shortfall logs two warnings.
     */
    public static boolean checkSpace(long bytes) {
        long availableBytes = getAvailableBytes();
        boolean haveSpace = hasSpace(bytes);
        String message = "SPACE required/available: " + bytes + "/" + availableBytes;
        if (haveSpace) {
            AppLogger.info("MLIBRO_CONFIG", message);
        }
        else {
            AppLogger.warn("MLIBRO_CONFIG", message);
        }
        return haveSpace;
    }

    public static File getImageFile(String url) {
        // Keeps the text after the last '/', so "a/b/cover.png" maps to imageDir/cover.png; with
        // no slash, lastIndexOf gives -1 and the whole string is used. Two URLs with the same last
        // segment share one file.
        String name = url.substring(url.lastIndexOf('/')+1);
        return new File(imageDir, name);
    }
}
