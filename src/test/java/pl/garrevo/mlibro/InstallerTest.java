/*
 * Robolectric tests of Screen2MultiActivity for course 101, whose rows are lessons 5001 and 5002
 * and then ebook 5003. Before each test the student logs in and the course list and tables are
 * fetched; openInstaller hands the course to the activity through the static setCourse before
 * building it. Tests drive the options menu and the buttons, then either run the started
 * MultiIntentService at once or create the MultiIntentService or MultiAsyncService controller by
 * hand to control when the work happens. They check the start.html files under the data folder,
 * the row ticks, and the visibility and enabled state of the install, cancel and uninstall
 * buttons.
 */
package pl.garrevo.mlibro;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckedTextView;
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
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import pl.garrevo.mlibro.activity.Screen2MultiActivity;
import pl.garrevo.mlibro.service.MultiAsyncService;
import pl.garrevo.mlibro.service.MultiIntentService;
import pl.garrevo.mlibro.service.ServiceLauncher;
import pl.garrevo.mlibro.sync.SynchroManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.garrevo.mlibro.TestSupport.click;
import static pl.garrevo.mlibro.TestSupport.runStartedService;

/** The course installer: select menus, install the ticked lessons, cancel, uninstall, buttons and rows following the service. */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {

    /**
     * Application context, set before each test and used by the helpers and the cleanup.
     */
    private Application app;

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void logIn() {
        app = RuntimeEnvironment.getApplication();
        // Logs in first, because fetching the course tables needs a session.
        TestSupport.logIn(app, "student", "student-pass");
        TestSupport.fetchCourseListAndTables(app);
    }

    @After
    public void logOut() {
        // Logs out after each test so the next test starts without a session.
        TestSupport.logOut(app);
    }

    private Screen2MultiActivity openInstaller() {
        // The course reaches the activity through static state rather than the intent, so it must
        // be set before the activity is built.
        Screen2MultiActivity.setCourse(SynchroManager.findCourseById(app, "101"));
        Screen2MultiActivity installer = Robolectric.buildActivity(Screen2MultiActivity.class).setup().get();
        // Idles the main looper so the rows are loaded before the test looks at them.
        shadowOf(installer.getMainLooper()).idle();
        return installer;
    }

    /** Ticks of the rows: lessons 5001, 5002, then ebook 5003. */
    private String ticks(Screen2MultiActivity installer) {
        ListView rows = installer.findViewById(android.R.id.list);
        // A ListView has no child rows until it is measured and laid out; 1000 by 2000 pixels is
        // tall enough for all three rows, so the loop reads every row. Each ticked row adds 'x'
        // and each other row adds '-', e.g. only the second row ticked gives "-x-".
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 2000);
        StringBuilder ticks = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            ticks.append(((CheckedTextView) rows.getChildAt(i)).isChecked() ? 'x' : '-');
        }
        return ticks.toString();
    }

    private void menu(Screen2MultiActivity installer, int item) {
        // Performs the options menu item with the given id, as a tap in the menu would.
        shadowOf(installer).clickMenuItem(item);
    }

    private void confirm() {
        // Presses the positive button of the latest dialog, then idles the main looper so the work
        // posted by the click runs before the test continues.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(app.getMainLooper()).idle();
    }

    private File start(String lessonId) {
        // A lesson counts as installed when lesson_<id>/start.html exists, e.g. "5002" gives
        // lesson_5002/start.html under the data folder.
        return new File(AppConfig.getDataDir(), "lesson_" + lessonId + "/start.html");
    }

    @Test
    public void selectMenusInstallAndUninstall() {
        Screen2MultiActivity installer = openInstaller();
        // Nothing is installed yet, so no row starts ticked.
        assertEquals("---", ticks(installer));
        menu(installer, R.id.menu_select_all);
        assertEquals("xxx", ticks(installer));
        menu(installer, R.id.menu_deselect_all);
        assertEquals("---", ticks(installer));
        ((ListView) installer.findViewById(android.R.id.list)).getChildAt(1).performClick();

        // on mobile data the installer asks first
        click(installer, R.id.courseInstallButton);
        // Answers yes to the mobile-data question so the install starts.
        confirm();
        // While installing, cancel replaces install and uninstall is disabled.
        assertEquals(View.VISIBLE, installer.findViewById(R.id.courseCancelButton).getVisibility());
        assertEquals(View.GONE, installer.findViewById(R.id.courseInstallButton).getVisibility());
        assertFalse(installer.findViewById(R.id.courseUninstallButton).isEnabled());
        // Only row 1 was ticked, so only lesson 5002 gets installed.
        runStartedService(installer, MultiIntentService.class);
        assertTrue(start("5002").exists());
        assertFalse(start("5001").exists());
        assertEquals(View.VISIBLE, installer.findViewById(R.id.courseInstallButton).getVisibility());
        assertTrue(installer.findViewById(R.id.courseUninstallButton).isEnabled());
        // After install, the rows show the installed lessons ticked.
        assertEquals("-x-", ticks(installer));

        // "Select all uninstalled" ticks lesson 5001 and ebook 5003; "select all installed" ticks
        // only 5002.
        menu(installer, R.id.menu_select_all_uninstalled);
        assertEquals("x-x", ticks(installer));
        menu(installer, R.id.menu_select_all_installed);
        assertEquals("-x-", ticks(installer));

        click(installer, R.id.courseUninstallButton);
        confirm();
        runStartedService(installer, MultiIntentService.class);
        // Uninstall removes the whole lesson folder, not only start.html.
        assertFalse(start("5002").getParentFile().exists());
        assertTrue(installer.findViewById(R.id.courseInstallButton).isEnabled());
        // After uninstall nothing is installed, so no row stays ticked.
        assertEquals("---", ticks(installer));
    }

    /** Cancel puts the buttons back at once, and the running installer installs nothing more. */
    @Test
    public void cancelStopsTheInstall() {
        // With this preference value the install starts without the confirmation dialog, as the
        // null check below asserts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_lesson_download", "2").commit();
        Screen2MultiActivity installer = openInstaller();
        menu(installer, R.id.menu_select_all);
        click(installer, R.id.courseInstallButton);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Intent install = shadowOf(installer).getNextStartedService();
        // The service is only created and has not handled the intent yet, so nothing is installed
        // when cancel is tapped.
        IntentServiceController<MultiIntentService> service = Robolectric.buildIntentService(MultiIntentService.class, install).create();

        // Cancel restores the buttons at once, without waiting for the service.
        click(installer, R.id.courseCancelButton);
        assertEquals(View.VISIBLE, installer.findViewById(R.id.courseInstallButton).getVisibility());
        assertEquals(View.GONE, installer.findViewById(R.id.courseCancelButton).getVisibility());
        // The service now handles the queued intent after the cancel; finding no lesson files
        // shows that the cancel reached it.
        service.handleIntent().destroy();
        assertFalse(start("5001").exists() || start("5002").exists() || start("5003").exists());
    }

    /**
     * With the async installer set, the lessons go to MultiAsyncService, which installs them side by
     * side; a second course queued meanwhile gets its own end.
     */
    @Test
    public void asyncInstaller() {
        // The async preference routes the install to MultiAsyncService, and the download value
        // again skips the dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_lesson_download", "2")
                .putBoolean("pref_enable_async_course_installer", true).commit();
        // Collects the course id of each install-finished broadcast.
        Set<String> finished = Collections.synchronizedSet(new HashSet<>());
        BroadcastReceiver courseEnd = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent.getStringExtra("mlibro.key.notify.course.id"));
            }
        };
        // Registered before any install starts so no finish broadcast is missed; it is
        // unregistered at the end of the test.
        LocalBroadcastManager.getInstance(app).registerReceiver(courseEnd, new IntentFilter("mlibro.action.course.install.finished"));
        Screen2MultiActivity installer = openInstaller();
        menu(installer, R.id.menu_select_all);
        click(installer, R.id.courseInstallButton);
        Intent install = shadowOf(installer).getNextStartedService();
        assertEquals(MultiAsyncService.class.getName(), install.getComponent().getClassName());
        // The first install is started as start id 1 on the service instance.
        ServiceController<MultiAsyncService> service = Robolectric.buildService(MultiAsyncService.class, install).create().startCommand(0, 1);
        // A second course, 102 with lesson 5101, is queued through ServiceLauncher while the first
        // runs; the intent it starts goes to the same service instance as start id 2.
        ServiceLauncher.startCourseInstallAsync(app, "102", new ArrayList<>(Arrays.asList(SynchroManager.getTableEntry(app, "102", "5101"))));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The installs finish asynchronously; the install button coming back marks the end of
        // course 101.
        TestSupport.waitFor(() -> installer.findViewById(R.id.courseInstallButton).getVisibility() == View.VISIBLE);
        assertTrue(start("5001").exists() && start("5002").exists() && start("5003").exists());
        assertEquals("xxx", ticks(installer));
        // Both ids must arrive, which shows that each course sends its own finish broadcast.
        TestSupport.waitFor(() -> finished.containsAll(Arrays.asList("101", "102")));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(courseEnd);
    }

    /** Offline nothing starts and the app says so; with nothing to do the installer says that too. */
    @Test
    public void offlineAndNothingToDo() {
        Screen2MultiActivity installer = openInstaller();
        // Nothing is installed or ticked, so uninstall only shows the selected_uninstalled toast.
        click(installer, R.id.courseUninstallButton);
        assertEquals(app.getString(R.string.selected_uninstalled), ShadowToast.getTextOfLatestToast());

        menu(installer, R.id.menu_select_all);
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(installer, R.id.courseInstallButton);
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // Offline, no service is started at all.
        assertNull(shadowOf(installer).getNextStartedService());
    }
}
