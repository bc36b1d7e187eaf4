/*
 * Robolectric tests of the student's assignments against a test server that is started once for
 * the class. Before each test the server address is stored in the preferences and the student logs
 * in; after each test the server setting is reset and the session cleared. The helpers open real
 * screens: open fetches the assignments, builds the list activity, clicks the card and builds the
 * assignment screen from the recorded intent. Services the app starts are only recorded, so the
 * tests take the queued intent and run the IntentService themselves. Results are checked on the
 * views and by reading the server's data back.
 */
package pl.garrevo.mlibro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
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
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import pl.garrevo.mlibro.activity.Screen1Tabs;
import pl.garrevo.mlibro.activity.Screen2Assignment;
import pl.garrevo.mlibro.activity.Screen5Web;
import pl.garrevo.mlibro.adapters.ExternalResourceAdapter;
import pl.garrevo.mlibro.api.Attachment;
import pl.garrevo.mlibro.model.Assignment;
import pl.garrevo.mlibro.model.ItemType;
import pl.garrevo.mlibro.model.PageResult;
import pl.garrevo.mlibro.model.ScoreReport;
import pl.garrevo.mlibro.model.StateXmlItem;
import pl.garrevo.mlibro.model.SyncItem;
import pl.garrevo.mlibro.service.LessonIntentService;
import pl.garrevo.mlibro.service.PlayerIntentService;
import pl.garrevo.mlibro.service.ServiceLauncher;
import pl.garrevo.mlibro.service.SynchroIntentService;
import pl.garrevo.mlibro.sync.LessonInstaller;
import pl.garrevo.mlibro.sync.LoginHelper;
import pl.garrevo.mlibro.sync.RemoteSync;
import pl.garrevo.mlibro.sync.SynchroTask;
import pl.garrevo.mlibro.sync.UserPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.garrevo.mlibro.TestSupport.fetchFromServer;
import static pl.garrevo.mlibro.TestSupport.postToServer;
import static pl.garrevo.mlibro.TestSupport.text;

/**
 * The student's assignments: the list, the assignment screen with its details and page scores, the
 * text answer, the files, the external resources and the assignment's lesson. Assignment 301 takes
 * files, 302 takes only a text answer; both have a lesson.
 */
@RunWith(RobolectricTestRunner.class)
public class AssignmentTest {

    private Application app;

    @BeforeClass
    public static void startServer() {
        // Started before any test so its address is known when login stores it.
        TestSupport.server();
    }

    @Before
    public void login() {
        app = RuntimeEnvironment.getApplication();
        // commit writes the preference synchronously, so it is stored before the server is reset
        // and login runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_server", TestSupport.server()).commit();
        AppConfig.resetServer(app);
        assertTrue(LoginHelper.login(app, "student", "student-pass", true));
    }

    @After
    public void logout() {
        // The offline test points the app at another address, so the server setting is reset here
        // before the session is cleared.
        AppConfig.resetServer(app);
        LoginHelper.clearSession(app);
    }

    private Screen1Tabs openList() {
        // Pager extra 1 opens the tabs on the page where these tests find the assignments grid.
        Intent intent = new Intent(app, Screen1Tabs.class).putExtra(AppConfig.getPackageName() + ".screen1.pager", 1);
        return Robolectric.buildActivity(Screen1Tabs.class, intent).setup().get();
    }

    /**
     * Builds a fresh view with no convertView for the matching item, so it does not depend on
     * which rows the grid has laid out; an id that is not in the list fails the test.
     */
    private static View card(GridView grid, String assignmentId) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Assignment) grid.getAdapter().getItem(i)).getId().equals(assignmentId)) {
                return grid.getAdapter().getView(i, null, grid);
            }
        }
        throw new AssertionError("no assignment " + assignmentId);
    }

    /** Fetches the list as the synchronization does, taps the assignment and opens its screen. */
    private Screen2Assignment open(String assignmentId) {
        // The list screen reads what this fetch stored on the device.
        assertTrue(new RemoteSync(app).fetchAssignments());
        Screen1Tabs tabs = openList();
        GridView grid = tabs.findViewById(R.id.gridView);
        // The adapter is set asynchronously, so the test polls for it.
        TestSupport.waitFor(() -> grid.getAdapter() != null);
        int position = 0;
        // The loop has no bound, so the id must be in the list.
        while (!((Assignment) grid.getAdapter().getItem(position)).getId().equals(assignmentId)) {
            position++;
        }
        // The click only records the started activity; getNextStartedActivity takes that intent,
        // and the screen is built from it.
        grid.performItemClick(null, position, position);
        Intent next = shadowOf(tabs).getNextStartedActivity();
        Screen2Assignment screen = Robolectric.buildActivity(Screen2Assignment.class, next).setup().get();
        GridView resources = screen.findViewById(R.id.assignmentResourceGrid);
        // The resource grid's adapter is set last, after the screen has loaded the assignment.
        TestSupport.waitFor(() -> resources.getAdapter() != null);
        return screen;
    }

    /** Sets the assignment's state on the stand-in, as the teacher's side would leave it. */
    private void serverState(String assignmentId, String state) throws Exception {
        // The state goes as a JSON string; "1", "2" and "3" match the assignment_status_N texts
        // checked below.
        postToServer("/api/v2/assignments/state/" + assignmentId, "{\"state\":\"" + state + "\"}");
    }

    /** The next started service of the class; services started before it are passed over. */
    private Intent startedService(Class<?> service) {
        // getNextStartedService removes each intent from the queue, so any service passed over
        // here is gone for later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    private static void waitForToast(String text) {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void listShowsAssignmentsAfterSynchronizationAndRedrawsOnInstall() throws Exception {
        // With state "1" the card is expected to show status 1 and the play icon.
        serverState("301", "1");
        Screen1Tabs tabs = openList();
        GridView grid = tabs.findViewById(R.id.gridView);
        // No synchronization has run yet, so the device holds no assignments and the empty message
        // shows.
        TestSupport.waitFor(() -> tabs.findViewById(R.id.emptyMessage).getVisibility() == View.VISIBLE);

        // This only queues the service; buildIntentService runs handleIntent on the test thread,
        // so the stored assignments are on the device once it returns.
        ServiceLauncher.startSynchro(tabs, true, false);
        Robolectric.buildIntentService(SynchroIntentService.class, startedService(SynchroIntentService.class))
                .create().handleIntent().destroy();
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals(View.GONE, tabs.findViewById(R.id.emptyMessage).getVisibility());

        View speed = card(grid, "301");
        assertEquals("Speed homework", text(speed, R.id.assignmentTitle));
        assertEquals("7B", text(speed, R.id.assignmentClazz));
        assertEquals("Physics", text(speed, R.id.assignmentSubject));
        assertEquals("Anna Nowak", text(speed, R.id.assignmentTeacher));
        assertEquals("2030-06-30", text(speed, R.id.assignmentDuedate));
        assertEquals(tabs.getString(R.string.assignment_status_1), text(speed, R.id.assignmentState));
        assertEquals(R.drawable.ic_play_circle_outline_black_48dp,
                shadowOf(((ImageView) speed.findViewById(R.id.assignmentStateIcon)).getDrawable()).getCreatedFromResId());
        // No score has been reported for 301, so it shows 0%.
        assertEquals("0%", text(speed, R.id.assignmentScoreGeneral));
        assertEquals(View.VISIBLE, speed.findViewById(R.id.elementLessonIcon).getVisibility());
        assertEquals(View.VISIBLE, speed.findViewById(R.id.elementUploadIcon).getVisibility());
        assertEquals(View.VISIBLE, speed.findViewById(R.id.elementEssayIcon).getVisibility());
        // no title: the lesson's title; no file upload allowed
        View energy = card(grid, "302");
        assertEquals("Kinetic energy", text(energy, R.id.assignmentTitle));
        assertEquals(View.GONE, energy.findViewById(R.id.elementUploadIcon).getVisibility());

        // a lesson install broadcast redraws the cards from the items
        ((Assignment) grid.getAdapter().getItem(0)).setStatusCode("4");
        LessonInstaller.notifyInstallStarted(tabs, "5001");
        TestSupport.waitFor(() -> text(grid.getChildAt(0), R.id.assignmentState).equals(tabs.getString(R.string.assignment_status_4)));
    }

    @Test
    public void screenShowsDetailsAndPageScores() {
        // a played lesson leaves its score and state as the player's bridge does (Screen5Web)
        SynchroTask played = new SynchroTask(app, new SyncItem(ItemType.ASSIGNMENT, "302"));
        // A score of "0.5" is expected to appear on the screen as 50%.
        ScoreReport report = new ScoreReport("302", "0.5", "1", "2", "0", "1", "60", "assignment");
        ArrayList<PageResult> pages = new ArrayList<>();
        pages.add(new PageResult("1", "Energy of motion", "0.5", "1", "2", "0", "60"));
        report.setPages(pages);
        played.saveDataFile(report);
        played.saveMetaFile(new StateXmlItem("302", "1", "1", "{}", "assignment"));
        played.uploadWithProgress();
        // The local score file is deleted after the upload, so the 50% cannot come from it.
        new File(AppConfig.getUserFolder(), "assignment_302_score.xml").delete();

        Screen2Assignment screen = open("302");
        assertEquals("Kinetic energy", text(screen, R.id.assignmentTitle));
        assertEquals("Anna Nowak", text(screen, R.id.assignmentTeacher));
        assertEquals("2030-07-15", text(screen, R.id.assignmentDuedate));
        assertEquals("50%", text(screen, R.id.assignmentScoreGeneral));
        assertEquals("Finish the lesson before the test.", text(screen, R.id.assignmentDescription));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.assignmentTextLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.assignmentFileLayout).getVisibility());
        ListView pageList = screen.findViewById(R.id.pageList);
        TestSupport.waitFor(() -> pageList.getAdapter() != null);
        assertEquals(1, pageList.getAdapter().getCount());
        assertEquals("Energy of motion", ((PageResult) pageList.getAdapter().getItem(0)).getName());
    }

    @Test
    public void textAnswerIsSentWithSubmittedStateAndShowsAgain() throws Exception {
        // It holds <, >, & and a newline. The server's copy has them as &lt;, &gt;, &amp; and a
        // JSON \n, while the screen shows the text as it was typed.
        String typed = "H2O has 3 atoms <by Zofia> &\ndone.";
        Screen2Assignment screen = open("302");
        ((EditText) screen.findViewById(R.id.assignmentText)).setText(typed);
        screen.findViewById(R.id.assignmentTextButton).performClick();
        waitForToast(screen.getString(R.string.synchronization_success));
        assertEquals(screen.getString(R.string.assignment_status_3), text(screen, R.id.assignmentState));
        String stored = fetchFromServer("/api/v2/assignments/text/302");
        // The stored text is the assertion message, so a failure shows what the server received.
        assertTrue(stored, stored.contains("H2O has 3 atoms &lt;by Zofia&gt; &amp;\\ndone."));
        assertTrue(fetchFromServer("/api/v2/assignments/state/302").contains("\"3\""));

        // shown as typed; sent again, the server's copy stays the same
        Screen2Assignment again = open("302");
        assertEquals(typed, text(again, R.id.assignmentText));
        // Clears the earlier success toast, so the wait below sees only the toast from this send.
        ShadowToast.reset();
        again.findViewById(R.id.assignmentTextButton).performClick();
        waitForToast(again.getString(R.string.synchronization_success));
        // Sending the same answer twice leaves the server copy unchanged, so the text is not
        // escaped a second time.
        assertEquals(stored, fetchFromServer("/api/v2/assignments/text/302"));
    }

    @Test
    public void textAnswerSentOfflineIsQueuedUntilSynchronization() throws Exception {
        // State 2 first, so the later state 3 can only come from the queued answer.
        serverState("302", "2");
        Screen2Assignment screen = open("302");
        // Binding port 0 and closing the socket gives a local port with nothing listening, so
        // every request fails to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AppConfig.setServerUrl("http://127.0.0.1:" + closed.getLocalPort());
        ((EditText) screen.findViewById(R.id.assignmentText)).setText("Sent later.");
        screen.findViewById(R.id.assignmentTextButton).performClick();
        waitForToast(screen.getString(R.string.synchronization_problem));
        // the list read from the device already shows the answer as submitted
        GridView grid = openList().findViewById(R.id.gridView);
        TestSupport.waitFor(() -> grid.getAdapter() != null);
        assertEquals(screen.getString(R.string.assignment_status_3), text(card(grid, "302"), R.id.assignmentState));
        // Reset before reading the server, which must not yet hold the answer.
        AppConfig.resetServer(app);
        assertFalse(fetchFromServer("/api/v2/assignments/text/302").contains("Sent later."));

        ServiceLauncher.startSynchro(screen, true, false);
        Robolectric.buildIntentService(SynchroIntentService.class, startedService(SynchroIntentService.class))
                .create().handleIntent().destroy();
        assertTrue(fetchFromServer("/api/v2/assignments/text/302").contains("Sent later."));
        assertTrue(fetchFromServer("/api/v2/assignments/state/302").contains("\"3\""));
    }

    @Test
    public void fileIsPickedUploadedAttachedShownAndCleared() throws Exception {
        Screen2Assignment screen = open("301");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.assignmentFileLayout).getVisibility());
        screen.findViewById(R.id.assignmentFileButton).performClick();
        // The picker is only recorded; receiveResult hands back the file's URI as if the user had
        // chosen it.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File answer = new File(app.getCacheDir(), "journey.txt");
        Files.write(answer.toPath(), "I cycled 10 km in 30 minutes.".getBytes(StandardCharsets.UTF_8));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(answer)));
        waitForToast(screen.getString(R.string.synchronization_success));
        assertEquals("journey.txt", text(screen, R.id.assignmentFileName));
        String files = fetchFromServer("/api/v2/assignments/files/301");
        assertTrue(files, files.contains("\"name\":\"journey.txt\""));
        // On a one-line response the greedy pattern keeps only the digits after the last
        // "file_id", so "...\"file_id\":17,\"name\"..." yields "17".
        String fileId = files.replaceAll(".*\"file_id\":([0-9]+).*", "$1");
        assertEquals("I cycled 10 km in 30 minutes.", fetchFromServer("/file/serve/" + fileId));

        ShadowToast.reset();
        screen.findViewById(R.id.assignmentFileRemoveButton).performClick();
        waitForToast(screen.getString(R.string.synchronization_success));
        assertEquals("", text(screen, R.id.assignmentFileName));
        assertTrue(fetchFromServer("/api/v2/assignments/files/301").contains("\"files\":[]"));
    }

    @Test
    public void fileRefusedByServerIsNotAttached() throws Exception {
        Screen2Assignment screen = open("301");
        String before = fetchFromServer("/api/v2/assignments/files/301");
        String shown = text(screen, R.id.assignmentFileName);
        // With a bad token the upload is refused, so the name shown must stay as it was. Logging
        // in again restores a token before the server's list is read.
        UserPreferences.saveToken(app, "expired");
        screen.findViewById(R.id.assignmentFileButton).performClick();
        File answer = new File(app.getCacheDir(), "late.txt");
        Files.write(answer.toPath(), "too late".getBytes(StandardCharsets.UTF_8));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(answer)));
        waitForToast(screen.getString(R.string.synchronization_problem));
        assertEquals(shown, text(screen, R.id.assignmentFileName));
        assertTrue(LoginHelper.login(app, "student", "student-pass", true));
        assertEquals(before, fetchFromServer("/api/v2/assignments/files/301"));
    }

    @Test
    public void externalResourceIsOpenedAndDownloadedThenOpenedFromTheDevice() {
        Screen2Assignment screen = open("301");
        GridView resources = screen.findViewById(R.id.assignmentResourceGrid);
        View item = resources.getAdapter().getView(0, null, resources);
        assertEquals("TXT", text(item, R.id.externalResourceName));
        item.performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(TestSupport.server() + "/media/resources/speed-table.txt", view.getDataString());
        // The download runs in the background after the first open; its copy is named after the
        // file with a "_txt" suffix.
        File cached = new File(AppConfig.getDownloadFolder(), "speed-table.txt_txt");
        TestSupport.waitFor(cached::exists);

        // Once the copy exists, a second tap opens it through a content URI with read permission
        // granted.
        item.performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals("content", open.getData().getScheme());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // the row of the file on the device, shown again for one that is not, loses the check mark
        View row = resources.getAdapter().getView(0, null, resources);
        assertEquals(View.VISIBLE, row.findViewById(R.id.externalResourceCheck).getVisibility());
        new ExternalResourceAdapter(screen, R.layout.screen2_assignment_resource_item, Arrays.asList(
                new Attachment("file", "PDF", "/media/img/file.svg", "/media/resources/speed-plan.pdf"))).getView(0, row, resources);
        assertEquals(View.GONE, row.findViewById(R.id.externalResourceCheck).getVisibility());
    }

    @Test
    public void lessonIsInstalledThenPlayedForTheAssignment() {
        // The player is installed first, so the installed lesson can then be played.
        ServiceLauncher.startPlayer(app, false);
        Robolectric.buildIntentService(PlayerIntentService.class, startedService(PlayerIntentService.class))
                .create().handleIntent().destroy();
        Screen2Assignment screen = open("302");
        View start = screen.findViewById(R.id.assignmentStartButton);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        // on mobile data the download is confirmed first
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work after the confirmation, which queues the lesson
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(LessonIntentService.class, startedService(LessonIntentService.class))
                .create().handleIntent().destroy();
        // The lesson's pages on the device show that the install completed.
        assertTrue(new File(AppConfig.getDataDir(), "lesson_5002/pages/main.xml").exists());

        // With the lesson installed, the same button starts the player screen for the assignment.
        start.performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Screen5Web.class.getName(), play.getComponent().getClassName());
        SyncItem item = (SyncItem) play.getSerializableExtra(SyncItem.EXTRA_SYNC_ITEM);
        assertEquals(ItemType.ASSIGNMENT, item.getType());
        assertEquals("302", item.getKey());
        assertNotNull(play.getStringExtra("mlibro.key.lesson.start_url"));
    }
}
