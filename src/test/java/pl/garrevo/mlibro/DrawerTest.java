/*
 * Robolectric tests of the side menu, the left_drawer ListView, on Screen1Login and Screen1Tabs.
 * Each test starts from a freshly installed app context, and the @After clears session, server and
 * language, so every test begins logged out. The tab tests log in through the real login form with
 * LoginTest.login, take the Screen1Tabs intent that the login screen starts and build the tabs
 * from it. Menu rows are then tapped with Robolectric's performItemClick, and the result is
 * checked: the activity or service started, the pager page shown, or the logout dialog and its
 * effect on the session.
 */
package pl.garrevo.mlibro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.garrevo.mlibro.activity.Screen1Login;
import pl.garrevo.mlibro.activity.Screen1QRActivity;
import pl.garrevo.mlibro.activity.Screen1Tabs;
import pl.garrevo.mlibro.activity.SettingsActivity;
import pl.garrevo.mlibro.service.PlayerIntentService;
import pl.garrevo.mlibro.service.SynchroIntentService;
import pl.garrevo.mlibro.sync.LoginHelper;
import pl.garrevo.mlibro.sync.UserPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.garrevo.mlibro.LoginTest.startedClass;

/** The side menu of the login screen and of the tabs, and logout from it. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private Context app;

    @BeforeClass
    public static void startServer() {
        // Runs once before the class's tests so logins have a server to reach.
        TestSupport.server();
    }

    @Before
    public void installed() {
        app = TestSupport.installedApp();
    }

    @After
    public void logout() {
        // Drops session, server and language so the next test starts from a fresh install.
        TestSupport.forgetSessionServerAndLanguage(app);
    }

    private static ListView drawer(android.app.Activity activity) {
        // Both screens use the same R.id.left_drawer id, so one lookup serves either activity.
        return activity.findViewById(R.id.left_drawer);
    }

    @Test
    public void loginScreenMenuOpensSettings() {
        Screen1Login screen = Robolectric.buildActivity(Screen1Login.class).setup().get();
        ListView menu = drawer(screen);
        // Logged out, the menu has a single row and its label shows the app name instead of a
        // user.
        assertEquals(1, menu.getAdapter().getCount());
        assertEquals("mLibro", ((TextView) screen.findViewById(R.id.drawerLabel)).getText().toString());
        // Row 0 on the login screen opens SettingsActivity.
        shadowOf(menu).performItemClick(0);
        assertEquals(SettingsActivity.class.getName(), startedClass(shadowOf(screen).getNextStartedActivity()));
    }

    /** Logs in on the login screen and opens the tabs it starts. */
    private Screen1Tabs loggedInTabs() {
        Screen1Login screen = Robolectric.buildActivity(Screen1Login.class).setup().get();
        LoginTest.login(screen, "student", "student-pass");
        Intent tabs = shadowOf(screen).getNextStartedActivity();
        assertEquals(Screen1Tabs.class.getName(), startedClass(tabs));
        // Robolectric records started services application-wide, so services started during login
        // are dropped here; otherwise getNextStartedService in the tests would return them before
        // the drawer's own.
        shadowOf(screen).clearStartedServices();
        return Robolectric.buildActivity(Screen1Tabs.class, tabs).setup().get();
    }

    @Test
    public void tabsMenuItemsDoWhatTheySay() {
        Screen1Tabs tabs = loggedInTabs();
        ListView menu = drawer(tabs);
        // Seven rows, by position: courses tab, assignments tab, QR scanner, settings, forced
        // sync, player message, logout, as the clicks below use them.
        assertEquals(7, menu.getAdapter().getCount());
        // Logged in, the drawer label shows the user's login in place of the app name.
        assertEquals("student", ((TextView) tabs.findViewById(R.id.drawerLabel)).getText().toString());
        ViewPager pager = tabs.findViewById(R.id.pager);

        // a row shown again for another item keeps no label or spacing of the item before
        View row = menu.getAdapter().getView(2, null, menu);
        assertEquals(View.VISIBLE, row.findViewById(R.id.drawerSectionLabel).getVisibility());
        // Passing row back as the convertView makes the adapter reuse the view of item 2, which
        // showed a section label; item 3 must hide that label and the spacing again.
        menu.getAdapter().getView(3, row, menu);
        assertEquals(View.GONE, row.findViewById(R.id.drawerSectionLabel).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.drawerSpace).getVisibility());

        // Rows 0 and 1 switch the ViewPager page instead of starting an activity; row 1 also sets
        // the action bar title to the assignments string.
        shadowOf(menu).performItemClick(1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(app.getString(R.string.my_assignments), tabs.getSupportActionBar().getTitle().toString());
        shadowOf(menu).performItemClick(0);
        assertEquals(0, pager.getCurrentItem());

        // Rows 2 and 3 start activities: the QR screen, then settings.
        shadowOf(menu).performItemClick(2);
        assertEquals(Screen1QRActivity.class.getName(), startedClass(shadowOf(tabs).getNextStartedActivity()));
        shadowOf(menu).performItemClick(3);
        assertEquals(SettingsActivity.class.getName(), startedClass(shadowOf(tabs).getNextStartedActivity()));

        // Row 4 starts SynchroIntentService with the force-synchro extra and row 5 starts
        // PlayerIntentService with the show-message extra; getBooleanExtra defaults to false, so a
        // missing extra fails the assertion.
        shadowOf(menu).performItemClick(4);
        Intent sync = shadowOf(tabs).getNextStartedService();
        assertEquals(SynchroIntentService.class.getName(), startedClass(sync));
        assertTrue(sync.getBooleanExtra("mlibro.key.synchro.force.synchro", false));
        shadowOf(menu).performItemClick(5);
        Intent player = shadowOf(tabs).getNextStartedService();
        assertEquals(PlayerIntentService.class.getName(), startedClass(player));
        assertTrue(player.getBooleanExtra("mlibro.key.show.message", false));
    }

    @Test
    public void logoutAsksClearsSessionAndReturnsToLogin() {
        Screen1Tabs tabs = loggedInTabs();
        ListView menu = drawer(tabs);

        // cancel keeps the session
        shadowOf(menu).performItemClick(6);
        // Row 6 shows a confirmation dialog; the latest dialog shown is the logout question.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.logout_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles the main looper so any work posted by the button click runs before the session is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LoginHelper.isLoggedIn(app));
        // After cancel the user stays logged in and no activity is started.
        assertNull(shadowOf(tabs).getNextStartedActivity());

        shadowOf(menu).performItemClick(6);
        // A second tap opens a new dialog, so the latest dialog is fetched again rather than
        // reusing the first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming clears the login state and the stored login, and starts Screen1Login.
        assertFalse(LoginHelper.isLoggedIn(app));
        assertNull(UserPreferences.getLogin(app));
        Intent login = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Screen1Login.class.getName(), startedClass(login));

        // the login screen shows its form again instead of passing on to the tabs
        Screen1Login screen = Robolectric.buildActivity(Screen1Login.class, login).setup().get();
        // The username field proves the form is shown, and no started activity proves the screen
        // did not pass straight on to the tabs.
        assertNotNull(screen.findViewById(R.id.username));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
