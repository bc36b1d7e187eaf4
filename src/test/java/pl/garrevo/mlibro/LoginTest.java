/*
 * Robolectric tests of Screen1Login against the test server and against ContentServer instances
 * that a test starts and stops itself. Each test starts from TestSupport.installedApp() and
 * afterwards forgets the session, server and language. login() types both fields, taps the button
 * found by its label and waits for the progress bar to hide, and button() finds that button. The
 * profile tests use loginAndProfileIntent() to keep the UserProfileIntentService intent and switch
 * on debug logging, then read the service's outcome with lastProfileLog().
 */
package pl.garrevo.mlibro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.util.PreferenceStore;
import pl.garrevo.mlibro.activity.Screen1Login;
import pl.garrevo.mlibro.activity.Screen1Register;
import pl.garrevo.mlibro.activity.Screen1Tabs;
import pl.garrevo.mlibro.service.PlayerIntentService;
import pl.garrevo.mlibro.service.SynchroIntentService;
import pl.garrevo.mlibro.service.UserProfileIntentService;
import pl.garrevo.mlibro.sync.LoginHelper;
import pl.garrevo.mlibro.sync.ServerPrefs;
import pl.garrevo.mlibro.sync.SyncTracker;
import pl.garrevo.mlibro.sync.UserPreferences;
import stubs.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login on Screen1Login: with the password, offline with the stored one, registration, profile check. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Context app;

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void installed() {
        app = TestSupport.installedApp();
    }

    @After
    public void logout() {
        TestSupport.forgetSessionServerAndLanguage(app);
    }

    /** Types the user name and password on the login screen, taps the login button and waits. */
    static void login(Screen1Login screen, String user, String password) {
        ((EditText) screen.findViewById(R.id.username)).setText(user);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        button(screen, R.string.login).performClick();
        View progress = screen.findViewById(R.id.loginProgressBar);
        // The progress bar goes GONE after both success and refusal, so the same wait serves every
        // login attempt.
        TestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
    }

    static Button button(Activity activity, int text) {
        // Searches the whole window from the decor view, so the button need not have a known id.
        return find(activity.getWindow().getDecorView(), activity.getString(text));
    }

    private static Button find(View view, String text) {
        // contentEquals compares the button's CharSequence text without needing a String; the
        // first match in depth-first order wins, and null means none was found.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String startedClass(Intent intent) {
        // Returns null when no intent was started, which lets assertions compare it directly.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void passwordLoginOpensTabsAndStartsServices() {
        Screen1Login screen = Robolectric.buildActivity(Screen1Login.class).setup().get();
        login(screen, "student", "student-pass");

        assertEquals(Screen1Tabs.class.getName(), startedClass(shadowOf(screen).getNextStartedActivity()));
        assertEquals("student", UserPreferences.getLogin(app));
        assertNotNull(UserPreferences.getToken(app));
        assertTrue(LoginHelper.isLoggedIn(app));
        List<String> services = new ArrayList<>();
        for (Intent service : shadowOf(screen).getAllStartedServices()) {
            services.add(startedClass(service));
        }
        // All three services are expected in exactly this order.
        assertEquals(Arrays.asList(SynchroIntentService.class.getName(), PlayerIntentService.class.getName(),
                UserProfileIntentService.class.getName()), services);
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsMessageAndStays() {
        Screen1Login screen = Robolectric.buildActivity(Screen1Login.class).setup().get();
        login(screen, "student", "wrong");
        // The server's refusal shows the message with its HTTP code 400 appended.
        assertEquals(app.getString(R.string.wrong_authorization) + " (code: 400)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(UserPreferences.getLogin(app));

        // an empty field goes to the server as it is, which refuses it the same way
        login(screen, "", "student-pass");
        assertEquals(app.getString(R.string.wrong_authorization) + " (code: 400)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void offlineLoginUsesStoredPassword() {
        Screen1Login screen = Robolectric.buildActivity(Screen1Login.class).setup().get();
        login(screen, "student", "student-pass");
        // Clearing both the session and the started-activity queue makes the later null and class
        // checks see only what the offline attempts start.
        LoginHelper.clearSession(app);
        shadowOf(screen).clearNextStartedActivities();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network puts the app offline for the attempts below.
        shadowOf(cm).setActiveNetworkInfo(null);
        login(screen, "teacher", "teacher-pass");
        // Offline, only a user who logged in on this device before can log in; teacher never did.
        assertEquals(app.getString(R.string.unknown_user), ShadowToast.getTextOfLatestToast());
        login(screen, "student", "wrong");
        // A wrong password is refused offline as well.
        assertNull(shadowOf(screen).getNextStartedActivity());
        login(screen, "student", "student-pass");
        assertEquals(Screen1Tabs.class.getName(), startedClass(shadowOf(screen).getNextStartedActivity()));
        assertEquals("student", UserPreferences.getLogin(app));
    }

    @Test
    public void unreachableServerLoginUsesStoredPassword() throws Exception {
        // a server of the user's own list, which goes down after the first login
        ContentServer own = new ContentServer(Files.createTempDirectory("mlibro-own").toFile());
        String url = own.start();
        ServerPrefs.saveCustomServer(app, url);
        PreferenceStore.putString(app, "pref_server", url);
        AppConfig.resetServer(app);
        Screen1Login screen = Robolectric.buildActivity(Screen1Login.class).setup().get();
        login(screen, "student", "student-pass");
        assertEquals(Screen1Tabs.class.getName(), startedClass(shadowOf(screen).getNextStartedActivity()));
        LoginHelper.clearSession(app);
        // Stopping the server makes it unreachable, not offline: the network is still reported as
        // up.
        own.stop();

        login(screen, "teacher", "teacher-pass");
        // refused while sending (601) or, on a kept-alive connection, while reading (502)
        String toast = ShadowToast.getTextOfLatestToast();
        // Both codes are accepted because which one appears depends on whether the connection was
        // already open.
        assertTrue(toast, toast.equals(app.getString(R.string.connection_problems) + " (code: 601)")
                || toast.equals(app.getString(R.string.server_not_found) + " (code: 502)"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        login(screen, "student", "wrong");
        assertNull(shadowOf(screen).getNextStartedActivity());
        login(screen, "student", "student-pass");
        assertEquals(Screen1Tabs.class.getName(), startedClass(shadowOf(screen).getNextStartedActivity()));
    }

    /** The banner of a server that was down at the first visit shows at the next one. */
    @Test
    public void bannerShowsOnceTheServerIsBack() throws Exception {
        File data = Files.createTempDirectory("mlibro-banner").toFile();
        ContentServer first = new ContentServer(data);
        // Starting and stopping gives a URL with a port nobody listens on when the login screen
        // first loads its banner.
        String url = first.start();
        first.stop();
        ServerPrefs.saveCustomServer(app, url);
        PreferenceStore.putString(app, "pref_server", url);
        AppConfig.resetServer(app);
        ImageView down = Robolectric.buildActivity(Screen1Login.class).setup().get().findViewById(R.id.screen1_banner);
        long tried = System.currentTimeMillis() + 1000;
        // Waits a full second after opening, then expects no banner from the dead server.
        TestSupport.waitFor(() -> System.currentTimeMillis() > tried);
        assertNull(down.getDrawable());

        ContentServer back = new ContentServer(ContentServer.findContentDir(), data, Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        back.start();
        try {
            ImageView up = Robolectric.buildActivity(Screen1Login.class).setup().get().findViewById(R.id.screen1_banner);
            // A fresh login screen loads the banner once the server answers.
            TestSupport.waitFor(() -> up.getDrawable() != null);
        } finally {
            back.stop();
        }
    }

    @Test
    public void registerOpensRegistrationPage() throws Exception {
        Screen1Login screen = Robolectric.buildActivity(Screen1Login.class).setup().get();
        button(screen, R.string.register).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Screen1Register.class.getName(), startedClass(intent));
        String url = TestSupport.server() + "/user/custom_register";
        // The registration page must exist on the server and hold an email field.
        assertTrue(TestSupport.fetch(url).contains("name=\"email\""));

        Screen1Register register = Robolectric.buildActivity(Screen1Register.class, intent).setup().get();
        WebView web = register.findViewById(R.id.register_webkit);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Robolectric loads nothing, so the finished-page callback is called by hand; it hides the
        // progress view.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, register.findViewById(R.id.register_webprogress).getVisibility());
    }

    /** Logs in on the screen and gives the intent it started UserProfileIntentService with. */
    private Intent loginAndProfileIntent() {
        Screen1Login screen = Robolectric.buildActivity(Screen1Login.class).setup().get();
        login(screen, "student", "student-pass");
        Intent profile = null;
        // Keeps the last matching intent if the service was started more than once.
        for (Intent service : shadowOf(screen).getAllStartedServices()) {
            if (UserProfileIntentService.class.getName().equals(startedClass(service))) {
                profile = service;
            }
        }
        assertNotNull(profile);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_debug_print_logs", true).commit();
        // The preference is read again here so the MLIBRO debug logs below are written.
        AppConfig.resetDebug(app);
        SyncTracker.reset();
        return profile;
    }

    private static String lastProfileLog() {
        String text = null;
        // Only the last USER_PROFILE UPDATE message counts, so each assertion sees the latest
        // run's outcome.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MLIBRO")) {
            if (item.msg.startsWith("USER_PROFILE UPDATE")) {
                text = item.msg;
            }
        }
        return text;
    }

    @Test
    public void userProfileServiceChecksTokenOncePerDay() {
        Intent profile = loginAndProfileIntent();
        Robolectric.buildIntentService(UserProfileIntentService.class, profile).create().handleIntent();
        // The first run checks the profile and reports success.
        assertEquals("USER_PROFILE UPDATE: success", lastProfileLog());

        String after = UserPreferences.getToken(app);
        Robolectric.buildIntentService(UserProfileIntentService.class, profile).create().handleIntent();
        // A second run the same day skips the check and leaves the token as it was.
        assertEquals("USER_PROFILE UPDATE: not required", lastProfileLog());
        assertEquals(after, UserPreferences.getToken(app));
    }

    @Test
    public void userProfileServiceReportsRefusedLogin() {
        Intent profile = loginAndProfileIntent();
        // the password was changed elsewhere and the stored token no longer holds
        UserPreferences.savePassword(app, "old-pass");
        // Both stored credentials are replaced, so neither the token nor a fresh login with the
        // password succeeds.
        UserPreferences.saveToken(app, "expired");
        Robolectric.buildIntentService(UserProfileIntentService.class, profile).create().handleIntent();
        // The toast appears only after the service's request returns, so the test polls for it.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.wrong_authorization) + " (code: 400)", ShadowToast.getTextOfLatestToast());
        assertEquals("USER_PROFILE UPDATE: failed", lastProfileLog());
    }
}
