/*
 * Robolectric tests of lesson playback, run against a test server that is started once for the
 * class. details() opens a lesson's Screen4Lesson and waits for the background tasks it starts.
 * play() taps its play button and opens the Screen5Web that the tap started. call() invokes a
 * method on the web view's registered "AndroidInterface" object by reflection, so a test can
 * answer as the page would. Every controller opened through open() is recorded in started, and
 * after each test it is destroyed before logging out.
 */
package pl.garrevo.mlibro;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.PreferenceStore;
import pl.garrevo.mlibro.activity.Screen1Tabs;
import pl.garrevo.mlibro.activity.Screen2Table;
import pl.garrevo.mlibro.activity.Screen4Lesson;
import pl.garrevo.mlibro.activity.Screen5Web;
import pl.garrevo.mlibro.activity.SettingsWebconfActivity;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.sync.SynchroManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.garrevo.mlibro.TestSupport.fetch;
import static pl.garrevo.mlibro.TestSupport.fetchFromServer;
import static pl.garrevo.mlibro.TestSupport.installLesson;
import static pl.garrevo.mlibro.TestSupport.readText;
import static pl.garrevo.mlibro.TestSupport.readUserFile;
import static pl.garrevo.mlibro.TestSupport.userFile;

/**
 * A lesson plays in Screen5Web from the local HTTP server and talks to the app through the
 * AndroidInterface bridge. Robolectric runs no JavaScript: the tests play the page's part.
 */
@RunWith(RobolectricTestRunner.class)
public class LessonPlayTest {

    /**
     * Passed unchanged to setStateForAndroid; the upload test expects the server's stored state to
     * contain this exact text.
     */
    private static final String STATE = "{\"page\":1,\"scores\":{\"p2\":{\"score\":1}}}";

    private Application app;
    /**
     * Filled only by open(); screens built any other way are not torn down after the test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        // Started in @BeforeClass so one server serves every test; later calls to
        // TestSupport.server() give its base URL, as in crossResourceEventOpensRedirect.
        TestSupport.server();
    }

    @Before
    public void logIn() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The player counts as installed here; lessonDoesNotStartWithoutPlayer removes the
        // "player.version" preference to get the opposite case.
        TestSupport.logInWithPlayer(app);
    }

    @After
    public void logOut() {
        // screens left open would go on receiving the app's local broadcasts in later tests
        for (ActivityController<?> screen : started) {
            // Each screen goes through pause, stop and destroy in that order, the same way a
            // screen left by the user would.
            screen.pause().stop().destroy();
        }
        TestSupport.logOut(app);
    }

    /**
     * setup() drives the activity through create, start and resume before the controller is
     * recorded for teardown.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller;
    }

    /**
     * Reroutes every AsyncTask started while the screen is set up onto the real thread pool and
     * counts those still queued or running, then waits until the count is zero and the state file
     * exists.
     */
    private Screen4Lesson details(Lesson lesson) {
        // the screen fetches the lesson's score and state in a background task that rewrites both
        // files in place: a lesson opened before the task ends reads them half written
        AtomicInteger syncing = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the task is handed to the pool, and uncounted in finally, so a task
            // that throws still brings the count back to zero.
            syncing.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    syncing.decrementAndGet();
                }
            });
        });
        Screen4Lesson details;
        try {
            details = open(Screen4Lesson.class,
                    new Intent(app, Screen4Lesson.class).putExtra("mlibro.key.lesson.item", lesson)).get();
        } finally {
            // Restored in finally so tasks started after this, or after a failed setup, go back to
            // Robolectric's executor and are not counted.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        TestSupport.waitFor(() -> syncing.get() == 0
                && userFile("lesson_" + lesson.getId() + "_state.xml").exists());
        return details;
    }

    /** The play button of the lesson's screen, and the Screen5Web it opens. */
    private ActivityController<Screen5Web> play(Screen4Lesson details) {
        details.findViewById(R.id.lessonPlayButton).performClick();
        // getNextStartedActivity consumes the intent, so play() can be called again on the same
        // details screen, as webViewSettingsApplyToPlayer does.
        Intent play = shadowOf(details).getNextStartedActivity();
        assertEquals(Screen5Web.class.getName(), play.getComponent().getClassName());
        return open(Screen5Web.class, play);
    }

    private static WebView webView(Screen5Web web) {
        return web.findViewById(R.id.webkit);
    }

    private static Object call(Screen5Web web, String name, Object... args) throws Exception {
        // The bridge is the object the player registered on its web view under that name; only its
        // public methods are searched.
        Object bridge = shadowOf(webView(web)).getJavascriptInterface("AndroidInterface");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // The first public method with a matching name is used, so overloads are not told
                // apart; setAccessible is needed when the bridge's own class is not public.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    /** The play button writes the start page and opens it from the local server, which also serves the lesson and the player. */
    @Test
    public void playButtonOpensLessonFromLocalServer() throws Exception {
        Lesson lesson = installLesson(app, "5001");
        Screen5Web web = play(details(lesson)).get();
        String startUrl = web.getIntent().getStringExtra("mlibro.key.lesson.start_url");
        // The start URL is the local server's origin followed by the start file's absolute path.
        assertEquals("http://localhost:8080" + lesson.getStartFile().getPath(), startUrl);
        assertEquals(startUrl, shadowOf(webView(web)).getLastLoadedUrl());

        // The start page served over HTTP must match the raw "start" resource byte for byte as
        // text.
        assertEquals(readText(app.getResources().openRawResource(R.raw.start)), fetch(startUrl));
        URI page = URI.create(startUrl);
        // Resolved against the start URL: pages/ sits beside start.html, while icplayer and
        // javascript are one folder above it.
        assertTrue(fetch(page.resolve("pages/main.xml").toString()).contains("Measuring speed"));
        assertTrue(fetch(page.resolve("../icplayer/icplayer.nocache.js").toString()).contains("function icCreatePlayer("));
        assertTrue(fetch(page.resolve("../javascript/screen-utils.js").toString()).contains("window.ScreenUtils"));
    }

    /** An option set on the Web view settings screen reaches the player's web view; Reset brings the default back. */
    @Test
    public void webViewSettingsApplyToPlayer() {
        Screen4Lesson details = details(installLesson(app, "5001"));
        SettingsWebconfActivity settings = open(SettingsWebconfActivity.class, new Intent(app, SettingsWebconfActivity.class)).get();
        SettingsTest.clickPreference(SettingsTest.settingsFragment(settings), "pref_set_dom_storage_enabled");
        WebView player = webView(play(details).get());
        assertFalse(player.getSettings().getDomStorageEnabled());
        assertFalse(player.getSettings().getAllowUniversalAccessFromFileURLs());

        // The reset is checked through a fresh player from the same details screen, which again
        // has DOM storage enabled.
        shadowOf(settings).clickMenuItem(R.id.webconf_reset);
        assertTrue(webView(play(details).get()).getSettings().getDomStorageEnabled());
    }

    /** Without an installed player the lesson does not start. */
    @Test
    public void lessonDoesNotStartWithoutPlayer() {
        Screen4Lesson details = details(installLesson(app, "5001"));
        // Removed after the details screen has loaded, so only the tap itself meets the missing
        // player.
        PreferenceStore.remove(app, "player.version");
        details.findViewById(R.id.lessonPlayButton).performClick();
        assertNull(shadowOf(details).getNextStartedActivity());
        assertEquals(app.getString(R.string.player_not_installed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The page reads its context through the bridge; asked on stop, it reports state and score, which
     * are uploaded, and synchro_end shows them on the lesson's screen and in the course's score list.
     */
    @Test
    public void reportedScoreAndStateAreUploadedAndShown() throws Exception {
        Screen4Lesson details = details(installLesson(app, "5001"));
        ActivityController<Screen5Web> controller = play(details);
        Screen5Web web = controller.get();
        // Before the page reports anything, the bridge gives this fixed context JSON, page "0",
        // empty pages and state, and the "default" view type.
        assertEquals("{\"isSchoolStudent\": true, \"isSchoolTeacher\": false, \"ismLibro\": true}",
                call(web, "getContextMetadataFromAndroid"));
        assertEquals("0", call(web, "getPageNumberFromAndroid"));
        assertEquals("", call(web, "getPagesFromAndroid"));
        assertEquals("", call(web, "getStateFromAndroid"));
        assertEquals("default", call(web, "getViewType"));

        call(web, "hideProgress");
        TestSupport.waitFor(() -> true);
        // Stopping the player makes it ask the page for its score through a javascript: URL; the
        // test then answers with the two setter calls.
        controller.pause().stop();
        assertEquals("javascript:getScoreFromJavaScript();", shadowOf(webView(web)).getLastLoadedUrl());
        call(web, "setStateForAndroid", STATE);
        // Lesson fields go score;errors;checks;mistakes;time, so this is score 0.5, 1 error, 2
        // checks, 0 mistakes and time 30; each page bracket adds its number and name first.
        call(web, "setScoreForAndroid", "[0.5;1;2;0;30]", "[1;Distance and time;1;0;1;0;10][2;Quiz;0;1;1;0;20]");
        // The page list gets its adapter once the uploaded results come back to the details
        // screen, so this wait marks the end of the sync.
        TestSupport.waitFor(() -> ((ListView) details.findViewById(R.id.pageList)).getAdapter() != null);

        assertTrue(fetchFromServer("/api/lessons/score/get/5001").contains("score=\"0.5\""));
        assertTrue(fetchFromServer("/api/lessons/state/get/5001").contains(STATE));
        // lessonHints shows the checks count, which is 2 in the report above.
        assertEquals("2", ((TextView) details.findViewById(R.id.lessonHints)).getText().toString());
        assertEquals(2, ((ListView) details.findViewById(R.id.pageList)).getAdapter().getCount());
        // The course-wide score file carries the new score under lesson 5001 as well.
        assertTrue(readUserFile("course_lessons_score_101.xml").matches("(?s).*<lesson id=\"5001\"><score[^>]* score=\"0.5\".*"));
    }

    /** Offline the report is kept and queued; an empty field keeps the value stored before. */
    @Test
    public void offlineReportIsQueuedAndEmptyFieldsKeepStoredValues() throws Exception {
        Screen5Web web = play(details(installLesson(app, "5001"))).get();
        // Captures the stored time attribute, leading space included, before anything is reported.
        Matcher stored = Pattern.compile("<lesson [^>]*( time=\"[^\"]*\")").matcher(readUserFile("lesson_5001_score.xml"));
        assertTrue(readUserFile("lesson_5001_score.xml"), stored.find());
        // A null active network makes the app treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        call(web, "setStateForAndroid", STATE);
        // The lesson's time field is empty, so it gives score 0.8, 2 errors, 3 checks and 1
        // mistake, and no time.
        call(web, "setScoreForAndroid", "[0.8;2;3;1;]", "[1;Distance and time;1;0;1;0;][2;Quiz;0.6;2;2;1;]");

        assertTrue(SynchroManager.hasStoredSynchro(app));
        String score = readUserFile("lesson_5001_score.xml");
        assertTrue(score, score.contains("score=\"0.8\" errors-count=\"2\" checks-count=\"3\" mistake-count=\"1\""));
        // The time attribute captured above is unchanged because the reported time was empty.
        assertTrue(score, score.contains(stored.group(1) + ">"));
        assertTrue(score, score.contains("<page number=\"2\" name=\"Quiz\" score=\"0.6\""));
        // Nothing reached the server; the report is only stored and queued.
        assertFalse(fetchFromServer("/api/lessons/score/get/5001").contains("score=\"0.8\""));
    }

    /** Cross-lesson and next-lesson events open the course and lesson they name; a course event opens the course. */
    @Test
    public void crossLessonEventsOpenNamedLesson() throws Exception {
        installLesson(app, "5002");
        Screen5Web web = play(details(installLesson(app, "5001"))).get();
        // The event names course 100, while the intent to Screen1Tabs carries course id 101.
        call(web, "setEventDataForAndroid", "crossLesson", "{\"type\":\"lesson\",\"courseID\":\"100\",\"lessonID\":\"5002\",\"page\":\"p1\"}");
        assertTrue(web.isFinishing());
        Intent tabs = shadowOf(web).getNextStartedActivity();
        assertEquals(Screen1Tabs.class.getName(), tabs.getComponent().getClassName());
        assertEquals("101", tabs.getStringExtra("cross-lesson-course-id"));
        assertEquals("5002", tabs.getStringExtra("cross-lesson-resource-id"));

        // Each screen in the chain opens from the intent its predecessor started: tabs, then
        // table, then lesson, then player.
        Screen1Tabs tabsScreen = open(Screen1Tabs.class, tabs).get();
        Intent table = shadowOf(tabsScreen).getNextStartedActivity();
        assertEquals(Screen2Table.class.getName(), table.getComponent().getClassName());
        Screen2Table tableScreen = open(Screen2Table.class, table).get();
        Intent lesson = shadowOf(tableScreen).getNextStartedActivity();
        assertEquals("5002", ((Lesson) lesson.getSerializableExtra("mlibro.key.lesson.item")).getId());
        Screen4Lesson second = open(Screen4Lesson.class, lesson).get();
        Screen5Web secondWeb = open(Screen5Web.class, shadowOf(second).getNextStartedActivity()).get();
        assertEquals("5002", secondWeb.getIntent().getStringExtra("mlibro.key.lesson.lesson_id"));
        // The page id from the event payload is what the new player hands to the page.
        assertEquals("p1", call(secondWeb, "getPageIdFromAndroid"));

        // The lesson is read again from course 101's table to open a fresh details screen.
        Screen5Web next = play(details(SynchroManager.getTableEntry(app, "101", "5001"))).get();
        call(next, "setEventDataForAndroid", "GOTO_NEXT_LESSON_IN_COURSE", "");
        // With an empty payload the next lesson in the course is 5002, which was installed at the
        // start of the test.
        assertEquals("5002", shadowOf(next).getNextStartedActivity().getStringExtra("cross-lesson-resource-id"));

        Screen5Web course = play(details(SynchroManager.getTableEntry(app, "101", "5001"))).get();
        call(course, "setEventDataForAndroid", "crossLesson", "{\"type\":\"course\",\"courseID\":\"100\"}");
        Intent courseTabs = shadowOf(course).getNextStartedActivity();
        assertEquals("101", courseTabs.getStringExtra("cross-lesson-course-id"));
        // A course event carries only the course, so no resource id is set.
        assertNull(courseTabs.getStringExtra("cross-lesson-resource-id"));
    }

    /** A cross-resource event fetches the resource's redirect from the server and opens it. */
    @Test
    public void crossResourceEventOpensRedirect() throws Exception {
        Screen5Web web = play(details(installLesson(app, "5001"))).get();
        call(web, "setEventDataForAndroid", "__CROSS_RESOURCE_EVENT__", "{\"path\":\"/api/v2/my_content/resources/5004/redirection\"}");
        // The redirect is fetched from the server before anything opens, so the test polls for the
        // started activity.
        TestSupport.waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
        Intent open = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The redirect points to a file on the test server, which is handed to an ACTION_VIEW
        // intent, not to the player.
        assertEquals(TestSupport.server() + "/files/speed-worksheet.txt", open.getDataString());
        assertFalse(web.isFinishing());
    }

    /** The view-mode spinner reloads the page in the chosen view; reset zoom keeps the screen; back first leaves full-screen video. */
    @Test
    public void viewModeZoomAndFullScreenVideo() throws Exception {
        Screen5Web web = play(details(installLesson(app, "5001"))).get();
        Spinner spinner = web.findViewById(R.id.toolbar_spinner);
        // The spinner stays disabled until the page reports through hideProgress.
        assertFalse(spinner.isEnabled());
        call(web, "hideProgress");
        TestSupport.waitFor(spinner::isEnabled);
        // Loading a blank page first lets the check below prove that the spinner reloaded the
        // start URL.
        webView(web).loadUrl("about:blank");
        // Position 1 is the "book" view; the spinner disables itself while the page reloads.
        spinner.setSelection(1);
        TestSupport.waitFor(() -> !spinner.isEnabled());
        assertEquals(web.getIntent().getStringExtra("mlibro.key.lesson.start_url"), shadowOf(webView(web)).getLastLoadedUrl());
        assertEquals("book", call(web, "getViewType"));

        shadowOf(web).clickMenuItem(R.id.reset_zoom);
        assertFalse(web.isFinishing());

        WebChromeClient chrome = shadowOf(webView(web)).getWebChromeClient();
        boolean[] hidden = {false};
        View video = new View(web);
        // The callback only flips a flag, so the test can see when the player releases the custom
        // view.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(video.isAttachedToWindow());
        // The first back press only leaves the video: the callback runs and the view is detached,
        // while the activity keeps running.
        web.onBackPressed();
        assertTrue(hidden[0]);
        assertFalse(video.isAttachedToWindow());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }
}
