/*
 * Robolectric tests of the Screen4Lesson details screen against the test server. Each test logs in
 * as a named user, which also fetches the course list and tables so lessons can be looked up by
 * course and id. It then opens the screen with open() and runs the service started by a tap
 * through runStartedService. A local-broadcast receiver, registered before each test and
 * unregistered after, collects the percent carried by every download-progress broadcast into
 * progress. install() sets the download preference to "2" and goes through the screen's own start
 * button.
 */
package pl.garrevo.mlibro;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import pl.garrevo.mlibro.activity.Screen4Lesson;
import pl.garrevo.mlibro.activity.Screen5Web;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.model.PageResult;
import pl.garrevo.mlibro.service.LessonIntentService;
import pl.garrevo.mlibro.service.PlayerIntentService;
import pl.garrevo.mlibro.service.ServiceLauncher;
import pl.garrevo.mlibro.sync.PlayerUpdater;
import pl.garrevo.mlibro.sync.SynchroManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.garrevo.mlibro.TestSupport.click;
import static pl.garrevo.mlibro.TestSupport.runStartedService;
import static pl.garrevo.mlibro.TestSupport.text;

/** Lesson details: download and install, start, update, uninstall, pages and progress, device limit and space. */
@RunWith(RobolectricTestRunner.class)
public class LessonTest {

    private Application app;
    /**
     * Each broadcast adds its "progress" extra, or -1 if it has none.
     */
    private final List<Integer> progress = new ArrayList<>();
    private final BroadcastReceiver progressListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progress.add(intent.getIntExtra("progress", -1));
        }
    };

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered before any test starts a download, so every progress broadcast of the test is
        // recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(progressListener, new IntentFilter("mlibro.action.download.progress"));
    }

    private void logIn(String user) {
        TestSupport.logIn(app, user, user + "-pass");
        // The table fetch is needed before open(), which looks the lesson up in the stored course
        // table.
        TestSupport.fetchCourseListAndTables(app);
    }

    @After
    public void logOut() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressListener);
        TestSupport.logOut(app);
    }

    private Screen4Lesson open(String courseId, String lessonId) {
        Lesson lesson = SynchroManager.getTableEntry(app, courseId, lessonId);
        Intent intent = new Intent(app, Screen4Lesson.class).putExtra("mlibro.key.lesson.item", lesson);
        Screen4Lesson screen = Robolectric.buildActivity(Screen4Lesson.class, intent).setup().get();
        // Idling the main looper runs the updates the screen posted during setup before the test
        // reads its views.
        shadowOf(screen.getMainLooper()).idle();
        return screen;
    }

    /** Installs the lesson as its screen does, without asking about mobile data. */
    private void install(String lessonId) {
        // commit() writes synchronously, so the screen opened next already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_lesson_download", "2").commit();
        Screen4Lesson screen = open("101", lessonId);
        click(screen, R.id.lessonStartButton);
        runStartedService(screen, LessonIntentService.class);
    }

    private boolean shown(Screen4Lesson screen, int view) {
        return screen.findViewById(view).getVisibility() == View.VISIBLE;
    }

    private File folder(String lessonId) {
        // Each lesson is unpacked into its own lesson_<id> folder under the app's data directory.
        return new File(AppConfig.getDataDir(), "lesson_" + lessonId);
    }

    @Test
    public void downloadInstallAndStart() {
        logIn("student");
        Screen4Lesson screen = open("101", "5001");
        assertEquals("Measuring speed", text(screen, R.id.lessonTitle));
        // The label is the download text, the size and its unit, such as a size of 1.2 followed by
        // MB; the unit is K, M or nothing before B.
        assertTrue(text(screen, R.id.lessonStartButton).matches(app.getString(R.string.download) + " [0-9.]+ [KM]?B"));

        // on mobile data the download is confirmed first
        click(screen, R.id.lessonStartButton);
        // Confirming the dialog queues the download; until the service runs, the label reads
        // "waiting" and the start button is hidden.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(screen.getMainLooper()).idle();
        assertEquals(app.getString(R.string.download_waiting), text(screen, R.id.lessonProgressLabel));
        assertFalse(shown(screen, R.id.lessonStartButton));
        runStartedService(screen, LessonIntentService.class);
        // The download must report more than one step and end at 100.
        assertTrue(progress.toString(), progress.size() > 1 && progress.get(progress.size() - 1) == 100);
        assertEquals("Lesson Measuring speed installed.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(folder("5001"), "start.html").exists());
        // The lesson folder has no javascript subfolder; screen-utils.js is served from the folder
        // above it.
        assertFalse(new File(folder("5001"), "javascript").exists());
        assertFalse(shown(screen, R.id.lessonProgressLayout));
        assertTrue(shown(screen, R.id.lessonPlayButton) && shown(screen, R.id.lessonUninstallButton));
        assertEquals(app.getString(R.string.start), text(screen, R.id.lessonStartButton));

        click(screen, R.id.lessonStartButton);
        // An installed lesson still needs the player; the start button only shows a toast until
        // the player is installed.
        assertEquals(app.getString(R.string.player_not_installed), ShadowToast.getTextOfLatestToast());
        ServiceLauncher.startPlayer(app, false);
        // The player download is run by hand from the service intent the app started.
        Robolectric.buildIntentService(PlayerIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent().destroy();
        assertTrue(new PlayerUpdater(app).isPlayerInstalled());
        click(screen, R.id.lessonPlayButton);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Screen5Web.class.getName(), play.getComponent().getClassName());
        // The start URL has the same shape LessonPlayTest checks: the local server's origin plus
        // the start file's path.
        assertEquals("http://localhost:8080" + new File(folder("5001"), "start.html").getPath(),
                play.getStringExtra("mlibro.key.lesson.start_url"));
    }

    /** An older installed version offers only the update, which installs the server's version. */
    @Test
    public void updateToNewerVersion() {
        logIn("student");
        install("5001");
        LessonVersions.setLessonVersion(app, "5001", "2");
        Screen4Lesson screen = open("101", "5001");
        assertTrue(shown(screen, R.id.lessonUpdateButton));
        // While an update is pending, neither starting nor playing is offered.
        assertFalse(shown(screen, R.id.lessonStartButton) || shown(screen, R.id.lessonPlayButton));

        click(screen, R.id.lessonUpdateButton);
        runStartedService(screen, LessonIntentService.class);
        assertEquals("3", LessonVersions.getLessonVersion(app, "5001"));
        assertFalse(shown(screen, R.id.lessonUpdateButton));
        assertTrue(shown(screen, R.id.lessonPlayButton));
    }

    @Test
    public void uninstallRemovesTheFolder() {
        logIn("student");
        install("5002");
        Screen4Lesson screen = open("101", "5002");
        click(screen, R.id.lessonUninstallButton);
        // Uninstalling is confirmed through the dialog and finishes in the background, so the test
        // polls for the folder and button to go.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !folder("5002").exists() && !shown(screen, R.id.lessonUninstallButton));
        assertTrue(text(screen, R.id.lessonStartButton).startsWith(app.getString(R.string.download)));
    }

    /** Opening the screen fetches the lesson's progress from the server: the stats and the pages tab. */
    @Test
    public void progressAndPagesFromServer() throws Exception {
        logIn("student");
        // Stored on the server before the screen opens. Its time of 95 seconds shows as 00:01:35
        // (1 minute 35 seconds), and checks 4, errors 3 and mistakes 2 fill the three stats.
        TestSupport.postToServer("/api/lessons/score/save/5002", "<lesson id=\"5002\" score=\"0.5\" errors-count=\"3\" checks-count=\"4\""
                + " mistake-count=\"2\" modified-date=\"\" version=\"1\" time=\"95\">"
                + "<page number=\"1\" name=\"Kinetic energy\" score=\"1\" errors-count=\"0\" checks-count=\"1\" mistake-count=\"0\" time=\"40\"/>"
                + "<page number=\"2\" name=\"Quiz\" score=\"0.25\" errors-count=\"3\" checks-count=\"3\" mistake-count=\"2\" time=\"55\"/>"
                + "</lesson>");
        Screen4Lesson screen = open("101", "5002");
        TestSupport.waitFor(() -> "00:01:35".equals(text(screen, R.id.lessonTime)));
        assertEquals("4 3 2", text(screen, R.id.lessonHints) + " " + text(screen, R.id.lessonErrors) + " " + text(screen, R.id.lessonMistakes));

        ListView pages = screen.findViewById(R.id.pageList);
        assertEquals(2, pages.getAdapter().getCount());
        PageResult quiz = (PageResult) pages.getAdapter().getItem(1);
        // The Quiz page's score of 0.25 shows as 25 percent.
        assertEquals("Quiz 25 3", quiz.getName() + " " + quiz.getScorePercent() + " " + quiz.getErrorsCount());
    }

    /** Another device of an account limited to one gets the lesson; this one is refused with the device-limit message. */
    @Test
    public void deviceLimit() throws Exception {
        logIn("limited");
        // Another device logs in as the same account and extracts its token from the JSON reply
        // with the regex below.
        String otherDevice = TestSupport.post(TestSupport.server() + "/api/v2/jwt/obtain-token",
                "{\"username\": \"limited\", \"password\": \"limited-pass\"}", null);
        String token = otherDevice.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        HttpURLConnection download = (HttpURLConnection) new URL(TestSupport.server() + "/api/file/serve/9001").openConnection();
        download.setRequestProperty("Authorization", "JWT " + token);
        // That device may download, which uses up the account's one allowed device.
        assertEquals(200, download.getResponseCode());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_lesson_download", "2").commit();
        Screen4Lesson screen = open("101", "5001");
        click(screen, R.id.lessonStartButton);
        runStartedService(screen, LessonIntentService.class);
        assertEquals(app.getString(R.string.device_limit), ShadowToast.getTextOfLatestToast());
        // A refused download leaves no folder behind and offers the download again.
        assertFalse(folder("5001").exists());
        assertTrue(text(screen, R.id.lessonStartButton).startsWith(app.getString(R.string.download)));
    }

    /** A lesson larger than the free space is not downloaded. */
    @Test
    public void noSpaceForLesson() {
        logIn("student");
        Screen4Lesson screen = open("102", "5101");
        // The lesson's size is shown as 3.6 TB; a tap shows the no-space toast and starts no
        // service.
        assertEquals(app.getString(R.string.download) + " 3.6 TB", text(screen, R.id.lessonStartButton));
        click(screen, R.id.lessonStartButton);
        assertEquals(app.getString(R.string.no_available_space), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedService());
    }
}
