/*
 * Exercises the server settings screen: the list it shows, switching the server in use with and
 * without a logged-in session, and adding and removing custom URLs through its menu dialogs. Each
 * choice is checked in up to three places: the "pref_server" preference, AppConfig.getServerUrl()
 * and the list's checked row. The two fixed entries come first, and custom entries follow them
 * from row 2 on. Setup and teardown reset the server and language, and teardown also clears any
 * session, so no test inherits another's choice.
 */
package pl.garrevo.mlibro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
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

import java.util.Collections;

import app.util.PreferenceStore;
import pl.garrevo.mlibro.activity.Screen1Login;
import pl.garrevo.mlibro.activity.SettingsServerActivity;
import pl.garrevo.mlibro.sync.LoginHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server list of the settings: pick a server, add and remove custom server URLs. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

    private Context app;
    /**
     * URL of the test server as TestSupport returns it; expected as the list's first entry and as
     * the stored server after a reset.
     */
    private String first;
    private String second;

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetServerAndLanguage(app);
        // the stand-in lists itself twice: once by its IP address, once as localhost
        first = TestSupport.server();
        // The same server with its host written as localhost, expected as the list's second entry.
        second = first.replace("127.0.0.1", "localhost");
    }

    @After
    public void tearDown() {
        // Cleared so that a session set up by one test never reaches the next one.
        LoginHelper.clearSession(app);
        TestSupport.resetServerAndLanguage(app);
    }

    private static ListView list(SettingsServerActivity screen) {
        return screen.findViewById(android.R.id.list);
    }

    private static String storedServer(Context context) {
        return PreferenceStore.getString(context, "pref_server");
    }

    /** Presses a dialog button; the dialog runs its listener from the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs every task queued on the main looper, so the listener's effects are in place
        // when press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOpensLogin(SettingsServerActivity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Screen1Login.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void pickServerWithoutSessionSwitchesAndOpensLogin() {
        // With no session, picking a server switches at once, without a dialog.
        TestSupport.userReady(false);
        SettingsServerActivity screen = Robolectric.buildActivity(SettingsServerActivity.class).setup().get();
        ListView list = list(screen);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(first.replace("http://", ""), list.getAdapter().getItem(0));
        assertEquals(0, list.getCheckedItemPosition());

        // Row 1 is the localhost entry; the pick is stored both in the preference and in
        // AppConfig, and the login screen opens.
        shadowOf(list).performItemClick(1);
        assertEquals(second, storedServer(screen));
        assertEquals(second, AppConfig.getServerUrl());
        assertOpensLogin(screen);
    }

    @Test
    public void pickServerWithSessionAsksThenLogsOut() {
        // With a session, the pick must be confirmed in a dialog, and confirming ends the session.
        TestSupport.userReady(true);
        SettingsServerActivity screen = Robolectric.buildActivity(SettingsServerActivity.class).setup().get();
        ListView list = list(screen);

        // cancelled: the server in use stays checked and stored, the user stays logged in
        shadowOf(list).performItemClick(1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.server_message), shadowOf(ask).getMessage().toString());
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling leaves the check on row 0, not on the row just tapped.
        assertEquals(0, list.getCheckedItemPosition());
        assertEquals(first, AppConfig.getServerUrl());
        assertTrue(LoginHelper.isLoggedIn(screen));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // confirmed: the server changes, the session is cleared and login opens
        shadowOf(list).performItemClick(1);
        // The same row is tapped again to get a fresh dialog, this time confirmed.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(second, storedServer(screen));
        assertEquals(second, AppConfig.getServerUrl());
        assertFalse(LoginHelper.isLoggedIn(screen));
        assertOpensLogin(screen);
    }

    @Test
    public void addCustomServerThenRemoveIt() {
        TestSupport.userReady(false);
        SettingsServerActivity screen = Robolectric.buildActivity(SettingsServerActivity.class).setup().get();

        shadowOf(screen).clickMenuItem(R.id.server_add_view_settings);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        EditText url = add.findViewById(R.id.edittext);
        assertEquals("https://", url.getText().toString());
        url.setText("HTTPS://Custom.Example/ ");
        press(add, DialogInterface.BUTTON_POSITIVE);

        ListView list = list(screen);
        assertEquals(3, list.getAdapter().getCount());
        // New custom entries follow the two fixed ones, so this one is row 2, shown without its
        // scheme.
        assertEquals("custom.example", list.getAdapter().getItem(2));
        assertEquals(Collections.singleton("https://custom.example"),
                PreferenceStore.getStringSet(screen, "pref_server_custom_list"));

        shadowOf(screen).clickMenuItem(R.id.server_remove_view_settings);
        AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
        // The remove dialog offers only custom URLs, in full, so the one just added is its item 0.
        assertEquals("https://custom.example", remove.getListView().getAdapter().getItem(0));
        shadowOf(remove).clickOnItem(0);
        press(remove, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getCount());
        // Removing the last custom URL leaves no set stored at all rather than an empty one, while
        // the server in use stays the first.
        assertNull(PreferenceStore.getStringSet(screen, "pref_server_custom_list"));
        assertEquals(first, storedServer(screen));
    }

    @Test
    public void removingServerInUseFallsBackToFirstAndNothingToRemoveSaysSo() {
        TestSupport.userReady(false);
        SettingsServerActivity screen = Robolectric.buildActivity(SettingsServerActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.server_remove_view_settings);
        AlertDialog nothing = ShadowAlertDialog.getLatestAlertDialog();
        // With no custom URL, the remove item only says there is nothing to remove.
        assertEquals(screen.getString(R.string.server_remove_no_server), shadowOf(nothing).getMessage().toString());
        press(nothing, DialogInterface.BUTTON_NEGATIVE);

        shadowOf(screen).clickMenuItem(R.id.server_add_view_settings);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.edittext)).setText("https://custom.example");
        press(add, DialogInterface.BUTTON_POSITIVE);
        // Without a session, tapping row 2 switches to the custom server at once.
        shadowOf(list(screen)).performItemClick(2);
        assertEquals("https://custom.example", AppConfig.getServerUrl());

        // A second screen built from the stored state checks row 2, showing that the choice is
        // read back rather than kept in the first screen.
        SettingsServerActivity again = Robolectric.buildActivity(SettingsServerActivity.class).setup().get();
        assertEquals(2, list(again).getCheckedItemPosition());
        shadowOf(again).clickMenuItem(R.id.server_remove_view_settings);
        AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(remove).clickOnItem(0);
        // Removing the URL in use falls back to the first fixed server, in the preference, in
        // AppConfig and in the checked row.
        press(remove, DialogInterface.BUTTON_POSITIVE);
        assertEquals(first, storedServer(again));
        assertEquals(first, AppConfig.getServerUrl());
        assertEquals(0, list(again).getCheckedItemPosition());
    }
}
