/*
 * Robolectric tests of synchronization with the content server, each signed in as the user
 * "syncer". Some tests start SynchroIntentService through the login screen or ServiceLauncher and
 * run it with runStartedService, while others call SynchroTask directly. Results are checked by
 * fetching from the server, reading the user's files, the recorded broadcasts and
 * SynchroManager.hasStoredSynchro. A local-broadcast receiver records the action of each of four
 * "finished" broadcasts; it is registered in logIn and unregistered in logOut, which also clears
 * the session, default preferences and user configuration. storeLessonResultOffline fills the
 * queue by saving an item's data and meta files and then storing it for synchronization.
 */
package pl.garrevo.mlibro;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.toolbox.Volley;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import norretix.model.Request;
import pl.garrevo.mlibro.activity.Screen1Login;
import pl.garrevo.mlibro.endpoint.AssignmentScoreSource;
import pl.garrevo.mlibro.model.AssignmentStatus;
import pl.garrevo.mlibro.model.ItemType;
import pl.garrevo.mlibro.model.ScoreReport;
import pl.garrevo.mlibro.model.StateXmlItem;
import pl.garrevo.mlibro.model.SyncItem;
import pl.garrevo.mlibro.network.DownloadCallback;
import pl.garrevo.mlibro.network.RequestFactory;
import pl.garrevo.mlibro.service.ServiceLauncher;
import pl.garrevo.mlibro.service.SynchroIntentService;
import pl.garrevo.mlibro.sync.LoginHelper;
import pl.garrevo.mlibro.sync.SynchroManager;
import pl.garrevo.mlibro.sync.SynchroTask;
import pl.garrevo.mlibro.sync2.AssignmentSync;
import pl.garrevo.mlibro.sync2.AssignmentTextSync;
import pl.garrevo.mlibro.util.DownloadTaskFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.garrevo.mlibro.TestSupport.fetchFromServer;
import static pl.garrevo.mlibro.TestSupport.postToServer;
import static pl.garrevo.mlibro.TestSupport.readUserFile;
import static pl.garrevo.mlibro.TestSupport.runStartedService;
import static pl.garrevo.mlibro.TestSupport.userFile;

/** Synchronization with the content server: full run, offline queue, reconnect, per-item round trip. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Application app;
    /**
     * Actions in order of receipt; JUnit creates a new instance for each test, so the list starts
     * empty every time.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void logIn() {
        app = RuntimeEnvironment.getApplication();
        // A user of its own, so what these tests store on the shared stand-in meets no other test.
        TestSupport.logIn(app, "syncer", "syncer-pass");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"mlibro.action.synchro.list.course.finished", "mlibro.action.synchro.tables.finished",
                "mlibro.action.synchro.list.assignments.finished", "mlibro.action.synchro.all.data.finished"}) {
            filter.addAction(action);
        }
        // Registered with LocalBroadcastManager, so only broadcasts sent through it are recorded,
        // not those sent with app.sendBroadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    @After
    public void logOut() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        LoginHelper.clearSession(app);
        // commit writes synchronously, so the preferences are empty before the next test starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        AppConfig.resetUser(app);
    }

    /** Login starts the synchronization service; it fetches lists, tables and the scores of installed items. */
    @Test
    public void synchronizationAtLoginFetchesListsAndScores() throws Exception {
        // Creating the lesson's start.html makes lesson 5001 look installed, so the
        // synchronization fetches its score.
        install("5001");
        // The server gets a score first, so the synchronization has 0.5 to bring back.
        postToServer("/api/lessons/score/save/5001", "<lesson id=\"5001\" score=\"0.5\" errors-count=\"1\" checks-count=\"2\""
                + " mistake-count=\"1\" modified-date=\"\" version=\"3\" time=\"40\"></lesson>");

        Screen1Login login = Robolectric.buildActivity(Screen1Login.class).setup().get();
        runStartedService(login, SynchroIntentService.class);

        File score = userFile("lesson_5001_score.xml");
        File assignmentState = userFile("assignment_301_state.xml");
        File courseScores = userFile("course_lessons_score_101.xml");
        // Done when three files exist: the lesson's score, the state of assignment 301 and the
        // lesson scores of course 101.
        TestSupport.waitFor(() -> score.exists() && assignmentState.exists() && courseScores.exists());
        assertEquals(app.getString(R.string.synchronization_success), ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.toString(), broadcasts.containsAll(List.of("mlibro.action.synchro.list.course.finished",
                "mlibro.action.synchro.tables.finished", "mlibro.action.synchro.list.assignments.finished",
                "mlibro.action.synchro.all.data.finished")));
        // The score is read back through SynchroTask from the downloaded file.
        assertEquals("0.5", new SynchroTask(app, new SyncItem(ItemType.LESSON, "5001")).fetchDataFile().getScoreText());
        assertTrue(readUserFile("course_lessons_score_101.xml").contains("<lesson id=\"5001\"><score score=\"0.5\""));
        // A successful run leaves no notification.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    /** Results, assignment states and texts stored offline are sent by the next synchronization and leave the queue. */
    @Test
    public void offlineQueueIsSentByNextSynchronization() throws Exception {
        // Three kinds of item are queued: a lesson result, an assignment text and an assignment
        // state.
        storeLessonResultOffline("5002", "0.8");
        new AssignmentTextSync(app, "301").storeText("By bike to school");
        new AssignmentSync(app, "301").storeAssignment(AssignmentStatus.SUBMITTED.getCode());
        assertTrue(SynchroManager.hasStoredSynchro(app));

        ServiceLauncher.startSynchro(app, true, true);
        runStartedService(app, SynchroIntentService.class);

        assertTrue(fetchFromServer("/api/lessons/score/get/5002").contains("score=\"0.8\""));
        assertTrue(fetchFromServer("/api/lessons/state/get/5002").contains("page-2"));
        assertTrue(fetchFromServer("/api/v2/assignments/text/301").contains("By bike to school"));
        // The server reports the submitted assignment's state as "3".
        assertTrue(fetchFromServer("/api/v2/assignments/state/301").contains("\"state\":\"3\""));
        // Everything sent leaves the queue, so nothing is stored any more.
        assertFalse(SynchroManager.hasStoredSynchro(app));
    }

    /** An assignment answer queued on its own (no lesson result beside it) is sent too. */
    @Test
    public void assignmentAnswerQueuedAloneIsSent() throws Exception {
        new AssignmentTextSync(app, "302").storeText("Energy grows with speed");

        // The call differs from the previous test's only in its last argument.
        ServiceLauncher.startSynchro(app, true, false);
        runStartedService(app, SynchroIntentService.class);

        assertTrue(fetchFromServer("/api/v2/assignments/text/302").contains("Energy grows with speed"));
    }

    /** Started offline, the synchronization keeps the queue; regaining the connection sends it. */
    @Test
    public void regainedConnectionSendsTheQueue() throws Exception {
        storeLessonResultOffline("5002", "0.7");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // A null active network makes the app see no connection.
        network.setActiveNetworkInfo(null);
        Screen1Login login = Robolectric.buildActivity(Screen1Login.class).setup().get();
        runStartedService(login, SynchroIntentService.class);
        // Offline, the run shows the no-internet toast, still broadcasts all.data.finished and
        // keeps the queue.
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.contains("mlibro.action.synchro.all.data.finished"));
        assertTrue(SynchroManager.hasStoredSynchro(app));

        network.setActiveNetworkInfo(active);
        // Clearing the started services ensures the service run next was started by the
        // connectivity broadcast, not by login.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the connectivity broadcast, which starts a synchronization while a user
        // is signed in.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService(app, SynchroIntentService.class);

        assertTrue(fetchFromServer("/api/lessons/score/get/5002").contains("score=\"0.7\""));
        assertFalse(SynchroManager.hasStoredSynchro(app));
    }

    /** Without a signed-in user a regained connection starts nothing. */
    @Test
    public void regainedConnectionWithoutUserStartsNothing() {
        LoginHelper.clearSession(app);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // With no session, the broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The player's round trip: a lesson's state and score go up and are read back from the server. */
    @Test
    public void itemRoundTripUploadsAndReadsBack() throws Exception {
        SynchroTask task = new SynchroTask(app, new SyncItem(ItemType.LESSON, "5001"));
        task.saveDataFile(new ScoreReport("5001", "0.9", "0", "5", "0", "3", "55", "lesson"));
        task.saveMetaFile(new StateXmlItem("5001", "3", "3", "page-1-done", "lesson"));
        // Uploads both the saved score and the saved state; the server and the local files must
        // then agree.
        task.uploadWithProgress();

        assertTrue(fetchFromServer("/api/lessons/score/get/5001").contains("score=\"0.9\""));
        assertTrue(fetchFromServer("/api/lessons/state/get/5001").contains("page-1-done"));
        assertEquals("0.9", task.fetchDataFile().getScoreText());
        assertEquals("page-1-done", task.fetchMetaFile().getState());
        // An ASSIGNMENT_JSON item's score source is an AssignmentScoreSource.
        assertEquals(AssignmentScoreSource.class, ItemType.ASSIGNMENT_JSON.createScoreSource("301").getClass());
    }

    /** A score request without a file of its own still reports the server's answer. */
    @Test
    public void requestWithoutFileReportsSuccess() {
        // A one-element array lets the anonymous callback set the flag; onError leaves it false,
        // so the wait below times out.
        boolean[] answered = {false};
        Request request = DownloadTaskFactory.createTask(app, TestSupport.server() + "/api/lessons/score/get/5001");
        Volley.newRequestQueue(app).add(RequestFactory.buildRequestWithCallback(request, 0, new DownloadCallback() {
            @Override
            public void onSuccess() {
                answered[0] = true;
            }

            @Override
            public void onError() {
            }
        }));
        TestSupport.waitFor(() -> answered[0]);
    }

    /** A lesson screen reading its item back while a result waits in the queue does not lose that result. */
    @Test
    public void readBackKeepsUnsentResult() throws Exception {
        storeLessonResultOffline("5002", "0.6");

        SynchroTask task = new SynchroTask(app, new SyncItem(ItemType.LESSON, "5002"));
        // synchronize on an item with a queued result keeps the local 0.6, sends it to the server
        // and empties the queue.
        assertTrue(task.synchronize());

        assertEquals("0.6", task.fetchDataFile().getScoreText());
        assertTrue(fetchFromServer("/api/lessons/score/get/5002").contains("score=\"0.6\""));
        assertFalse(SynchroManager.hasStoredSynchro(app));
    }

    /** What the player does with a finished lesson while offline: both files saved, the item queued. */
    private void storeLessonResultOffline(String lessonId, String score) {
        SynchroTask task = new SynchroTask(app, new SyncItem(ItemType.LESSON, lessonId));
        task.saveDataFile(new ScoreReport(lessonId, score, "0", "4", "0", "1", "30", "lesson"));
        task.saveMetaFile(new StateXmlItem(lessonId, "1", "1", "page-2", "lesson"));
        // The item is queued only after both files are saved, so the synchronization finds them.
        task.storeSynchroItem();
    }

    private void install(String lessonId) throws Exception {
        // The start page lies under the data directory, e.g. lesson_5001/start.html for "5001";
        // mkdirs creates the lesson directory first.
        File start = new File(AppConfig.getDataDir(), "lesson_" + lessonId + "/start.html");
        start.getParentFile().mkdirs();
        Files.write(start.toPath(), "<html/>".getBytes(StandardCharsets.UTF_8));
    }
}
