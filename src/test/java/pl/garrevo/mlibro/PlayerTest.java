/*
 * Drives the player install and update paths through the real screens: a drawer click or an
 * archive pick starts a service, the test runs that service's intent by hand, then checks the
 * stored "player.version" preference and the script written under the data folder.
 * TestSupport.server() is called once for the class, and each test starts with the server setting
 * reset through AppConfig. Each screen a test opens is recorded so the teardown can close it.
 * Within a test the order matters: the service must run before any version is checked, and the
 * failure checks assume a version is already installed.
 */
package pl.garrevo.mlibro;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.util.PreferenceStore;
import pl.garrevo.mlibro.activity.Screen1Tabs;
import pl.garrevo.mlibro.activity.SettingsActivity;
import pl.garrevo.mlibro.activity.SettingsPlayerArchiveActivity;
import pl.garrevo.mlibro.service.PlayerArchiveIntentService;
import pl.garrevo.mlibro.service.PlayerIntentService;
import pl.garrevo.mlibro.sync.PlayerUpdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player is installed from the server, updated from the drawer and chosen from the archive. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private Application app;
    /**
     * Filled by tabs() and the archive test; JUnit makes a new instance for each test, so the
     * teardown closes only the screens this test opened.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void freshApp() {
        app = RuntimeEnvironment.getApplication();
        AppConfig.resetServer(app);
    }

    @After
    public void closeScreens() {
        // screens left open would go on receiving the app's local broadcasts in later tests
        for (ActivityController<?> screen : started) {
            // Walks each screen from resumed back to destroyed in the order Android uses, which
            // setup() left it able to take.
            screen.pause().stop().destroy();
        }
    }

    private Screen1Tabs tabs() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // drawer list is laid out before a test clicks it.
        ActivityController<Screen1Tabs> tabs = Robolectric.buildActivity(Screen1Tabs.class).setup();
        started.add(tabs);
        return tabs.get();
    }

    /** The player script as installed in the data folder, or null when there is none. */
    private static String installedPlayer() throws Exception {
        File script = new File(AppConfig.getDataDir(), "icplayer/icplayer.nocache.js");
        // Reads the whole file and decodes it with the platform default charset, which is enough
        // for the ASCII version marker the tests search for.
        return script.exists() ? new String(Files.readAllBytes(script.toPath())) : null;
    }

    private static void runService(Intent started) throws Exception {
        // The service to run is chosen from the class named in the intent; any class other than
        // PlayerIntentService is run as PlayerArchiveIntentService.
        Class<?> service = Class.forName(started.getComponent().getClassName());
        if (service == PlayerIntentService.class) {
            // Robolectric only records started services, so the intent's work is done here, on the
            // test thread, through handleIntent before the caller checks the outcome.
            Robolectric.buildIntentService(PlayerIntentService.class, started).create().handleIntent();
        } else {
            Robolectric.buildIntentService(PlayerArchiveIntentService.class, started).create().handleIntent();
        }
        TestSupport.waitFor(() -> true);
    }

    private static void drawerPlayerUpdate(Screen1Tabs tabs) throws Exception {
        ListView drawer = tabs.findViewById(R.id.left_drawer);
        // Clicks the drawer row at position 5, the sixth row, passing 5 as both position and id;
        // with fewer than six rows laid out, getChildAt returns null.
        drawer.performItemClick(drawer.getChildAt(5), 5, 5);
        // Runs the service the click started; if none was started, getNextStartedService returns
        // null and runService fails on getComponent.
        runService(shadowOf(tabs).getNextStartedService());
    }

    /** The drawer's player update installs the server's latest player with the start page scripts, then says it is current. */
    @Test
    public void drawerUpdateInstallsLatestPlayerThenSaysCurrent() throws Exception {
        Screen1Tabs tabs = tabs();
        drawerPlayerUpdate(tabs);
        assertEquals("1.0.1", PreferenceStore.getString(app, "player.version"));
        assertTrue(installedPlayer().contains("window.icPlayerVersion = \"1.0.1\""));
        assertTrue(new File(AppConfig.getDataDir(), "javascript/screen-utils.js").exists());
        assertTrue(new File(AppConfig.getDataDir(), "javascript/semi-responsive-layout-chooser.js").exists());

        // A second update against the same server finds 1.0.1 already stored, so it shows the
        // current-version toast.
        drawerPlayerUpdate(tabs);
        assertEquals(app.getString(R.string.player_current_version), ShadowToast.getTextOfLatestToast());
    }

    /** The archive lists the server's versions; the chosen one is installed after the confirmation. */
    @Test
    public void archiveInstallsChosenVersion() throws Exception {
        ActivityController<SettingsPlayerArchiveActivity> screen = Robolectric.buildActivity(SettingsPlayerArchiveActivity.class).setup();
        started.add(screen);
        SettingsPlayerArchiveActivity archive = screen.get();
        ListView list = archive.findViewById(android.R.id.list);
        // The list fills in after the screen opens, so the test waits for its adapter to hold the
        // server's two versions before reading them.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("1.0.0 (2023-11-20)", list.getAdapter().getItem(1).toString());

        // Clicks the second entry with no view; the screen answers with a confirmation dialog
        // rather than installing at once.
        list.performItemClick(null, 1, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(archive.getString(R.string.pref_label_player_archive_install_question, "1.0.0 (2023-11-20)"),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        // Only the confirmed dialog starts the archive service, which is then run here so the
        // chosen version gets installed.
        runService(shadowOf(archive).getNextStartedService());
        assertEquals("1.0.0", PreferenceStore.getString(app, "player.version"));
        assertTrue(installedPlayer().contains("window.icPlayerVersion = \"1.0.0\""));

        // back returns to the settings screen below and closes the archive
        archive.onBackPressed();
        // Back starts SettingsActivity with FLAG_ACTIVITY_CLEAR_TOP, so the settings screen
        // already below is brought forward, and the archive finishes.
        Intent settings = shadowOf(archive).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(archive.isFinishing());
    }

    /** An update asked for without a check first still stores the version it installed. */
    @Test
    public void updateWithoutCheckStoresVersion() {
        assertTrue(new PlayerUpdater(app).updatePlayer(false));
        assertEquals("1.0.1", PreferenceStore.getString(app, "player.version"));
    }

    /** A version the server lacks, or an update with no network, leaves the installed player as it was. */
    @Test
    public void failedUpdatesLeaveInstalledPlayer() throws Exception {
        // Installs 1.0.0 first, so the later failures have a known player to leave in place.
        runService(new Intent(app, PlayerArchiveIntentService.class).putExtra("mlibro.key.version", "1.0.0"));
        // The server has no 9.9.9, so the stored version must stay at 1.0.0.
        runService(new Intent(app, PlayerArchiveIntentService.class).putExtra("mlibro.key.version", "9.9.9"));
        assertEquals("1.0.0", PreferenceStore.getString(app, "player.version"));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the drawer update shows the no-internet toast, and neither the
        // stored version nor the installed script changes.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        drawerPlayerUpdate(tabs());
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals("1.0.0", PreferenceStore.getString(app, "player.version"));
        assertTrue(installedPlayer().contains("window.icPlayerVersion = \"1.0.0\""));
    }
}
