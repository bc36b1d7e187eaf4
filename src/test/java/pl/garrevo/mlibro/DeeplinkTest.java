package pl.garrevo.mlibro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.PreferenceStore;
import pl.garrevo.mlibro.activity.Screen1Deeplink;
import pl.garrevo.mlibro.activity.Screen1Login;
import pl.garrevo.mlibro.activity.Screen1Tabs;
import pl.garrevo.mlibro.sync.ServerPrefs;
import pl.garrevo.mlibro.sync.UserPreferences;
import stubs.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pl.garrevo.mlibro.LoginTest.startedClass;

/**
 * A deep link (https, with a refresh token) sets server and language and logs in. Deep links name
 * https servers, so this class starts a stand-in that answers over HTTPS and trusts its certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkTest {

    private static String secureUrl;
    private Context app;

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
        if (secureUrl == null) {
            ContentServer secure = new ContentServer(Files.createTempDirectory("mlibro-secure").toFile());
            secureUrl = secure.startSecure();
            HttpsURLConnection.setDefaultSSLSocketFactory(secure.trustingSocketFactory());
        }
    }

    @Before
    public void installed() {
        app = TestSupport.installedApp();
        // the user added the HTTPS server to the server list
        ServerPrefs.saveCustomServer(app, secureUrl);
        PreferenceStore.putString(app, "pref_language", "pl");
        AppConfig.resetLanguage(app);
    }

    @After
    public void logout() {
        TestSupport.forgetSessionServerAndLanguage(app);
    }

    /** A real login request to the stand-in; gives the refresh token it hands out. */
    private static String refreshToken(String user, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("username", user);
        body.addProperty("password", password);
        String reply = TestSupport.post(secureUrl + "/api/v2/jwt/obtain-token/", body.toString(), null);
        return JsonParser.parseString(reply).getAsJsonObject().get("refresh_token").getAsString();
    }

    /** Opens the link as Android does (the activity its VIEW intent resolves to); gives the login screen it starts. */
    private Screen1Login follow(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(Screen1Deeplink.class.getName(), target.activityInfo.name);
        Screen1Deeplink deeplink = Robolectric.buildActivity(Screen1Deeplink.class, view).setup().get();
        Intent login = shadowOf(deeplink).getNextStartedActivity();
        assertEquals(Screen1Login.class.getName(), startedClass(login));
        Screen1Login screen = Robolectric.buildActivity(Screen1Login.class, login).setup().get();
        TestSupport.waitFor(() -> screen.findViewById(R.id.loginProgressBar).getVisibility() != android.view.View.VISIBLE);
        return screen;
    }

    @Test
    public void linkSetsServerAndLanguageAndLogsIn() throws Exception {
        Screen1Login screen = follow(secureUrl + "/mlibro?token=" + refreshToken("student", "student-pass"));

        assertEquals(secureUrl, PreferenceManager.getDefaultSharedPreferences(app).getString("pref_server", null));
        assertEquals(secureUrl, AppConfig.getServerUrl());
        assertEquals("en", AppConfig.getLanguage());
        assertEquals(Screen1Tabs.class.getName(), startedClass(shadowOf(screen).getNextStartedActivity()));
        assertEquals("student", UserPreferences.getLogin(app));
    }

    @Test
    public void refusedTokenDoesNotLogIn() {
        Screen1Login screen = follow(secureUrl + "/mlibro?token=not-a-token");

        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(UserPreferences.getLogin(app));
        assertNull(UserPreferences.getToken(app));

        // the form of the same screen still logs in with the password
        LoginTest.login(screen, "student", "student-pass");
        assertEquals(Screen1Tabs.class.getName(), startedClass(shadowOf(screen).getNextStartedActivity()));
    }

    /** A link to a server neither listed nor added by the user leaves the server as it was and logs in nowhere. */
    @Test
    public void linkToUnknownServerIsIgnored() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://unknown.example/mlibro?token=abc"));
        Screen1Deeplink deeplink = Robolectric.buildActivity(Screen1Deeplink.class, view).setup().get();

        assertNull(shadowOf(deeplink).getNextStartedActivity());
        assertEquals(TestSupport.server(), AppConfig.getServerUrl());
    }
}
