/*
 * Robolectric tests for three developer screens: the banner list, which renders one HTML page
 * listing every server; the WebView options screen, whose stored preferences WebViewConfigurator
 * applies with the advanced configuration; and the connection test screen, whose three buttons
 * each run a check and show an HTTP status, or -1 when offline. Server and language are reset
 * before each test, and after it the session, server, language and debug settings are cleared.
 * runCheck is used for each check: it presses a button and waits until that button's result view
 * holds a final answer.
 */
package pl.garrevo.mlibro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import app.util.AppLogger;
import pl.garrevo.mlibro.activity.SettingsBannerListActivity;
import pl.garrevo.mlibro.activity.SettingsHelper;
import pl.garrevo.mlibro.activity.SettingsWebconfActivity;
import pl.garrevo.mlibro.activity.TestServerConnectionActivity;
import pl.garrevo.mlibro.sync.LoginHelper;
import pl.garrevo.mlibro.webview.WebViewConfigurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The developer screens of the settings: server banners, WebView options and the connection test. */
@RunWith(RobolectricTestRunner.class)
public class SettingsToolsTest {

    private Context app;

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Unlike SettingsTest, debug state is reset only in tearDown.
        TestSupport.resetServerAndLanguage(app);
    }

    @After
    public void tearDown() {
        LoginHelper.clearSession(app);
        TestSupport.resetServerAndLanguage(app);
        AppConfig.resetDebug(app);
    }

    @Test
    public void bannerListShowsBannerOfEachServer() {
        TestSupport.userReady(false);
        SettingsBannerListActivity screen = Robolectric.buildActivity(SettingsBannerListActivity.class).setup().get();
        // The banner page is loaded as a data string, so the shadow's last loadData call holds the
        // whole HTML.
        ShadowWebView.LoadData loaded = shadowOf((WebView) screen.findViewById(R.id.bannerWebView)).getLastLoadData();
        assertTrue(loaded.mimeType.startsWith("text/html"));
        String page = loaded.data;

        String second = TestSupport.server().replace("127.0.0.1", "localhost");
        for (String server : new String[] {TestSupport.server(), second}) {
            // Each server must appear both as a caption without its scheme and as the src of its
            // banner.png.
            assertTrue(page.contains("<p>" + server.replace("http://", "") + "<br>"));
            assertTrue(page.contains("src='" + server + "/mlibro/android/banner.png'"));
        }
    }

    /** What AdvancedWebConfigurator applies to a new WebView. */
    private static WebView configured(Context context) {
        // Configuring a new WebView through WebViewConfigurator lets the test check the settings
        // actually applied, not only the stored preferences.
        WebView view = new WebView(context);
        WebViewConfigurator.configure(context, view, WebViewConfigurator.WebConfType.WEBCONF_ADVANCED);
        return view;
    }

    @Test
    public void webconfSettingsChangeWhatIsAppliedAndResetRestoresDefaults() {
        SettingsWebconfActivity screen = Robolectric.buildActivity(SettingsWebconfActivity.class).setup().get();
        PreferenceFragment fragment = SettingsTest.settingsFragment(screen);
        assertTrue(fragment instanceof SettingsHelper);

        SettingsTest.clickPreference(fragment, "pref_set_layer_type");
        // The dialog's item index is used as the layer type; LAYER_TYPE_SOFTWARE is 1, which is
        // why the stored value below is "1".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(View.LAYER_TYPE_SOFTWARE);
        shadowOf(Looper.getMainLooper()).idle();
        // Each click toggles a checkbox: DOM storage goes off and multiple windows go on, the
        // opposite of the defaults checked after reset.
        SettingsTest.clickPreference(fragment, "pref_set_dom_storage_enabled");
        SettingsTest.clickPreference(fragment, "pref_set_support_multiple_windows");
        assertEquals("1", SettingsHelper.getPreferences(screen).getString("pref_set_layer_type", null));

        WebView changed = configured(screen);
        assertEquals(View.LAYER_TYPE_SOFTWARE, changed.getLayerType());
        assertFalse(changed.getSettings().getDomStorageEnabled());
        assertTrue(changed.getSettings().supportMultipleWindows());

        // The reset menu item restores the defaults and replaces the fragment, so the new one must
        // be looked up again.
        shadowOf(screen).clickMenuItem(R.id.webconf_reset);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fresh = SettingsTest.settingsFragment(screen);
        // Comparing by identity proves the fragment was recreated and does not only show refreshed
        // values.
        assertTrue(fresh != fragment);
        assertEquals("None", SettingsTest.summary(fresh, "pref_set_layer_type"));
        WebView reset = configured(screen);
        assertEquals(View.LAYER_TYPE_NONE, reset.getLayerType());
        assertTrue(reset.getSettings().getDomStorageEnabled());
        assertFalse(reset.getSettings().supportMultipleWindows());
    }

    private static String runCheck(TestServerConnectionActivity screen, int button, int result) {
        TextView view = screen.findViewById(result);
        screen.findViewById(button).performClick();
        // The result view is empty and then reads "In progress..." while a check runs, so only
        // other non-empty text counts as the answer.
        TestSupport.waitFor(() -> view.getText().length() > 0 && !view.getText().toString().equals("In progress..."));
        // button1 must be enabled again after every check, not only after its own.
        assertTrue(screen.findViewById(R.id.button1).isEnabled());
        return view.getText().toString();
    }

    @Test
    public void connectionChecksReportStandInAnswersAndSendLogs() throws Exception {
        TestSupport.userReady(false);
        String marker = "connection-test-" + UUID.randomUUID();
        AppLogger.warn("SettingsToolsTest", marker);
        TestServerConnectionActivity screen = Robolectric.buildActivity(TestServerConnectionActivity.class).setup().get();
        // The version label shows the app version prefixed with "version ".
        assertEquals("version " + AppConfig.appVersion(), ((TextView) screen.findViewById(R.id.version)).getText().toString());

        assertEquals("200", runCheck(screen, R.id.button1, R.id.result1));
        assertEquals("200", runCheck(screen, R.id.button2, R.id.result2));
        // the fixed test account is unknown to the login server: 400, as for any wrong password
        assertEquals("400", runCheck(screen, R.id.button3, R.id.result3));
        assertTrue(ShadowToast.showedToast("Sending logs..."));
        TestSupport.waitFor(() -> ShadowToast.showedToast("Sending logs completed"));
        assertNotNull(SettingsTest.storedLog(marker));
    }

    @Test
    public void connectionChecksOfflineReportMinusOne() {
        TestSupport.userReady(false);
        TestServerConnectionActivity screen = Robolectric.buildActivity(TestServerConnectionActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network every check reports -1 and the no-internet toast is shown; the
        // network is restored in finally even if an assert fails.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            assertEquals("-1", runCheck(screen, R.id.button1, R.id.result1));
            assertEquals("-1", runCheck(screen, R.id.button2, R.id.result2));
            assertEquals("-1", runCheck(screen, R.id.button3, R.id.result3));
            assertTrue(ShadowToast.showedToast(app.getString(R.string.no_internet)));
        }
        finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
    }
}
