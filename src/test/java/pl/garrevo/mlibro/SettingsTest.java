/*
 * Robolectric tests that drive the settings screen by tapping rows in its preference list, then
 * check preference summaries, stored configuration, toasts and files. Server, language and debug
 * settings are reset before and after each test, and the session is also cleared after, so a
 * language, a debug category or a logger switched on by one test does not reach the next.
 * clickPreference and summary are shared with SettingsToolsTest. storedLog searches the log host's
 * data directories for a marker the test wrote, which is how the log-sending tests tell whether
 * the upload arrived.
 */
package pl.garrevo.mlibro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import app.util.AppLogger;
import pl.garrevo.mlibro.activity.SettingsActivity;
import pl.garrevo.mlibro.sync.LoginHelper;
import pl.garrevo.mlibro.sync.PlayerUpdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.garrevo.mlibro.TestSupport.userReady;

/** The settings screen: summaries, language change, the hidden debug category and sending logs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The application context, taken anew in setUp for each test.
     */
    private Context app;

    @BeforeClass
    public static void startServer() {
        // Runs once per class so the server exists before any test; tests read its URL again
        // through TestSupport.server().
        TestSupport.server();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Resetting before the test as well as after it gives each test default server, language
        // and debug state whatever ran earlier in the same process.
        TestSupport.resetServerAndLanguage(app);
        AppConfig.resetDebug(app);
    }

    @After
    public void tearDown() {
        // The session is cleared before settings are reset, so the next test starts signed out
        // with default server and language.
        LoginHelper.clearSession(app);
        TestSupport.resetServerAndLanguage(app);
        AppConfig.resetDebug(app);
    }

    static PreferenceFragment settingsFragment(Activity settings) {
        // The fragment is looked up by the R.id.settings_container id, so any activity passed
        // here, including the WebView options screen, must host its fragment in that container.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Taps the row of a preference in the fragment's list, as a user does. */
    static void clickPreference(PreferenceFragment fragment, String key) {
        // The fragment's view may not exist yet right after setup; without this wait the next line
        // could dereference a null view.
        TestSupport.waitFor(() -> fragment.getView() != null);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Adapter items are the Preference objects themselves, so identity is compared; a key
            // with no visible row, such as a hidden category's item, falls through to the
            // AssertionError.
            if (adapter.getItem(i) == preference) {
                shadowOf(list).performItemClick(i);
                // Idling the main looper runs the work the click posted, such as dialogs, toasts
                // and preference changes, before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(key + " is not shown");
    }

    static String summary(PreferenceFragment fragment, String key) {
        CharSequence summary = fragment.findPreference(key).getSummary();
        // A preference with no summary yields null instead of throwing.
        return summary == null ? null : summary.toString();
    }

    @Test
    public void summariesAndLanguageChangeReopensInNewLanguage() {
        userReady(true);
        // the player as PlayerIntentService installs it
        PlayerUpdater player = new PlayerUpdater(app);
        // The player is installed before settings open so the player-version row has a version to
        // show; "1.0.1" is what this update installs.
        assertTrue(player.isUpdateAvailable());
        assertTrue(player.updatePlayer(false));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = settingsFragment(settings);

        assertEquals(TestSupport.server().replace("http://", ""), summary(fragment, "pref_server"));
        assertEquals("English", summary(fragment, "pref_language"));
        assertEquals("1.0.1", summary(fragment, "pref_player_version"));
        assertEquals(AppConfig.appVersion(), summary(fragment, "pref_app_version"));

        clickPreference(fragment, "pref_language");
        // The language row opens a list dialog; item 1 is the language the asserts below expect,
        // "pl".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The language change restarts settings by starting a new SettingsActivity; the test
        // builds that activity from the same intent to see the new configuration.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertEquals("pl", AppConfig.getLanguage());
        // Both the stored language and the reopened activity's locale must be "pl", and the title
        // below must come from the Polish resources.
        assertEquals("pl", reopened.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Polski", summary(settingsFragment(reopened), "pref_language"));
        assertEquals("Język", settingsFragment(reopened).findPreference("pref_language").getTitle().toString());
    }

    @Test
    public void threeTapsOnVersionShowDebugCategoryAndItsToggles() {
        userReady(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = settingsFragment(settings);
        // The debug category is absent and logging is off before any tap.
        assertNull(fragment.findPreference("category_5"));
        assertFalse(AppLogger.isEnabled());
        assertEquals(AppConfig.appVersion(), summary(fragment, "pref_app_version"));

        clickPreference(fragment, "pref_app_version");
        clickPreference(fragment, "pref_app_version");
        // Two taps on the version row are not enough: the category is still missing after the
        // second.
        assertNull(fragment.findPreference("category_5"));
        clickPreference(fragment, "pref_app_version");
        // The third tap shows the debug toast and adds category_5 to the fragment.
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.pref_debug_message)));
        assertNotNull(fragment.findPreference("category_5"));

        clickPreference(fragment, "pref_debug_print_logs");
        assertTrue(((CheckBoxPreference) fragment.findPreference("pref_debug_print_logs")).isChecked());
        assertTrue(AppLogger.isEnabled());
        // While logging is on, the version summary carries a " DEBUG" suffix.
        assertTrue(summary(fragment, "pref_app_version").endsWith(" DEBUG"));

        clickPreference(fragment, "pref_debug_player_disable_autoupdate");
        assertFalse(AppConfig.isPlayerAutoUpdateEnabled(app));
        // No player is installed in this test, so with autoupdate off the player row reads
        // "unknown (autoupdate disabled)".
        assertEquals("unknown (autoupdate disabled)", summary(fragment, "pref_player_version"));

        // A second tap on the log checkbox turns logging off and the plain version returns to the
        // summary.
        clickPreference(fragment, "pref_debug_print_logs");
        assertFalse(AppLogger.isEnabled());
        assertEquals(AppConfig.appVersion(), summary(fragment, "pref_app_version"));
    }

    @Test
    public void sendLogsPostsLogFileToLogHost() throws Exception {
        userReady(false);
        // A random marker makes the written log unique, so finding it on the log host proves this
        // run's upload and not a leftover file.
        String marker = "settings-test-" + UUID.randomUUID();
        AppLogger.warn("SettingsTest", marker);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        clickPreference(settingsFragment(settings), "pref_send_logcat");
        // The wait toast appears at once; the completion toast comes later, hence the wait.
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.please_wait)));
        TestSupport.waitFor(() -> ShadowToast.showedToast("Sending logs completed"));
        assertNotNull("the log host stored the log", storedLog(marker));
        // Sending leaves a logcat.txt file in the log directory.
        assertTrue(new File(AppConfig.getLogDir(), "logcat.txt").isFile());
    }

    @Test
    public void sendLogsOfflineOrHostDownSendsNothing() throws Exception {
        userReady(false);
        String marker = "settings-test-" + UUID.randomUUID();
        AppLogger.warn("SettingsTest", marker);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = settingsFragment(settings);

        // no network: only the no-internet toast
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored; a null active network makes the app
        // see no connection.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        clickPreference(fragment, "pref_send_logcat");
        // Offline, the click only shows the no-internet toast and tries no upload.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.no_internet)));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // log host down: the upload fails and says so
        String logs = System.getProperty("mlibro.logs");
        // The log host URL is read from the mlibro.logs property; a loopback address on port 1
        // makes the upload fail. It is restored in finally so later tests use the real host even
        // if the wait times out.
        System.setProperty("mlibro.logs", "http://127.0.0.1:1");
        try {
            clickPreference(fragment, "pref_send_logcat");
            TestSupport.waitFor(() -> ShadowToast.showedToast("Problems with sending logs"));
        }
        finally {
            System.setProperty("mlibro.logs", logs);
        }
        // Neither attempt stored the marker.
        assertNull(storedLog(marker));
    }

    /** The log the stand-in stored (under its data directory) that holds the marker, or null. */
    static File storedLog(String marker) throws Exception {
        // Every directory under the JVM temp directory whose name starts with "mlibro-server" is
        // searched; listFiles returns null for a missing or unreadable directory, hence the
        // empty-array fallbacks.
        File[] dirs = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("mlibro-server"));
        for (File dir : dirs == null ? new File[0] : dirs) {
            File[] logs = new File(dir, "logs").listFiles();
            for (File log : logs == null ? new File[0] : logs) {
                // Each file is read whole as UTF-8, and the first one containing the marker is
                // returned.
                if (new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(marker)) {
                    return log;
                }
            }
        }
        return null;
    }
}
