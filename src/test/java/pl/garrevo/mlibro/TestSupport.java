package pl.garrevo.mlibro;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.util.PreferenceStore;
import pl.garrevo.mlibro.activity.Screen1Login;
import pl.garrevo.mlibro.activity.WizardActivity;
import pl.garrevo.mlibro.data.DataSync;
import pl.garrevo.mlibro.data.FileDataLoader;
import pl.garrevo.mlibro.endpoint.CourseLessonsSource;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.request.UserProfileRequest;
import pl.garrevo.mlibro.service.LessonIntentService;
import pl.garrevo.mlibro.sync.LoginHelper;
import pl.garrevo.mlibro.sync.PlayerUpdater;
import pl.garrevo.mlibro.sync.RemoteSync;
import pl.garrevo.mlibro.sync.ServerPrefs;
import pl.garrevo.mlibro.sync.SynchroManager;
import pl.garrevo.mlibro.sync.UserPreferences;
import pl.garrevo.mlibro.sync.WizardState;
import stubs.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: one content server stand-in for the whole test run, started before any app
 * class reads the host settings, a wait that lets background work and the main looper run, the
 * states the tests start from (installed, signed in, courses or player fetched) and the ways back,
 * requests to the stand-in as the signed-in user, and small helpers for screens and files.
 */
public class TestSupport {

    private static String serverUrl;

    public static synchronized String server() {
        if (serverUrl == null) {
            try {
                File data = Files.createTempDirectory("mlibro-server").toFile();
                ContentServer server = new ContentServer(data);
                serverUrl = server.start();
                server.applyHostProperties();
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return serverUrl;
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts and controls of a screen, one line each. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton ? "check"
                    : view instanceof Button ? "button" : "text";
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0 || !kind.equals("text")) {
                out.append(kind).append(": ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    // ---------------------------------------------------------------- states to start from

    /** An installed app whose wizard chose the stand-in: settings stored, its server list fetched. */
    public static Context installedApp() {
        Context app = RuntimeEnvironment.getApplication();
        LoginHelper.clearSession(app);
        WizardState.markInitialized(app);
        PreferenceStore.putString(app, "pref_server", server());
        PreferenceStore.putString(app, "pref_language", "en");
        resetServerAndLanguage(app);
        AppConfig.resetUser(app);
        ServerPrefs.fetchAllServers(app);
        return app;
    }

    /** Leaves no session, server or language of a test behind for the next one. */
    public static void forgetSessionServerAndLanguage(Context app) {
        LoginHelper.clearSession(app);
        PreferenceStore.remove(app, "pref_server");
        PreferenceStore.remove(app, "pref_language");
        resetServerAndLanguage(app);
    }

    /** Makes AppConfig read the server and the language again from the settings. */
    public static void resetServerAndLanguage(Context app) {
        AppConfig.resetServer(app);
        AppConfig.resetLanguage(app);
    }

    /**
     * The state a user has after the first run: the wizard fetched the stand-in's lists and stored
     * its first server, and (when asked) the user logged in with remembered credentials.
     */
    public static Activity userReady(boolean loggedIn) {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        waitFor(() -> PreferenceStore.getString(wizard, "pref_server") != null);
        wizard.onButtonFinishClick(null);
        assertEquals(Screen1Login.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        if (loggedIn) {
            assertTrue(LoginHelper.login(wizard, "student", "student-pass", true));
        }
        return wizard;
    }

    /** The user signed in afresh on the default server, with no session (or deep link) of a test before. */
    public static void logIn(Context app, String user, String password) {
        LoginHelper.clearSession(app);
        AppConfig.resetServer(app);
        assertTrue(LoginHelper.login(app, user, password, true));
    }

    /** Fetches the course list and the course tables, as the synchronization's first steps do. */
    public static void fetchCourseListAndTables(Context app) {
        RemoteSync remote = new RemoteSync(app);
        assertTrue(remote.fetchContents());
        assertTrue(remote.fetchTables(SynchroManager.parseContents(app).flattenChapters()));
    }

    /** The student signed in, with the course lists, the course 101 scores and the player fetched. */
    public static void logInWithPlayer(Context app) {
        logIn(app, "student", "student-pass");
        assertEquals(200, new DataSync(app, new UserProfileRequest(UserPreferences.getToken(app))).fetch());
        fetchCourseListAndTables(app);
        assertEquals(200, new FileDataLoader(app, new CourseLessonsSource("101")).getStatusCode());
        PreferenceStore.putString(app, "course.id", "101");
        PlayerUpdater player = new PlayerUpdater(app);
        assertTrue(player.isUpdateAvailable() && player.updatePlayer(false));
    }

    /** A lesson of course 101 installed by the lesson service. */
    public static Lesson installLesson(Context app, String lessonId) {
        Lesson lesson = SynchroManager.getTableEntry(app, "101", lessonId);
        Intent install = new Intent(app, LessonIntentService.class).putExtra("mlibro.key.lesson.item", lesson);
        Robolectric.buildIntentService(LessonIntentService.class, install).create().handleIntent();
        waitFor(lesson::hasStartFile);
        return lesson;
    }

    /** Signs the user out and forgets the user's folder. */
    public static void logOut(Context app) {
        LoginHelper.clearSession(app);
        AppConfig.resetUser(app);
    }

    // ---------------------------------------------------------------- the stand-in as the signed-in user

    /** A GET with the signed-in user's token; gives the body of the 200 answer. */
    public static String fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Authorization", "JWT " + UserPreferences.getToken(RuntimeEnvironment.getApplication()));
        assertEquals(url, 200, conn.getResponseCode());
        return readText(conn.getInputStream());
    }

    /** What the stand-in server holds at the path, read as the signed-in user. */
    public static String fetchFromServer(String path) throws Exception {
        return fetch(server() + path);
    }

    /** A POST of the body (JSON or XML, by its first character) with the token, if any; gives the 200 answer's body. */
    public static String post(String url, String body, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        if (token != null) {
            conn.setRequestProperty("Authorization", "JWT " + token);
        }
        conn.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "text/xml");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(url, 200, conn.getResponseCode());
        return readText(conn.getInputStream());
    }

    /** Stores a record on the stand-in server as the signed-in user. */
    public static String postToServer(String path, String body) throws Exception {
        return post(server() + path, body, UserPreferences.getToken(RuntimeEnvironment.getApplication()));
    }

    // ---------------------------------------------------------------- screens, services and files

    /** Clicks a view of the screen and runs what the click left on the main looper. */
    public static void click(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        shadowOf(screen.getMainLooper()).idle();
    }

    /** The text a TextView of the screen shows. */
    public static String text(Activity screen, int viewId) {
        return text(screen.getWindow().getDecorView(), viewId);
    }

    /** The text a TextView below the view shows. */
    public static String text(View parent, int viewId) {
        return ((TextView) parent.findViewById(viewId)).getText().toString();
    }

    /** Runs the service started next, which must be of the class, then the main looper. */
    public static <T extends IntentService> void runStartedService(ContextWrapper starter, Class<T> service) {
        Intent started = shadowOf(starter).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(service, started).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file of the signed-in user's folder. */
    public static File userFile(String name) {
        return new File(AppConfig.getUserFolder(), name);
    }

    public static String readUserFile(String name) throws IOException {
        return new String(Files.readAllBytes(userFile(name).toPath()), StandardCharsets.UTF_8);
    }

    public static String readText(InputStream in) throws IOException {
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
