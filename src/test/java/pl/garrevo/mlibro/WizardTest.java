/*
 * Drives the first-run wizard with Robolectric. Opening the login screen leads to WizardActivity,
 * which fetches its language and server lists from the local content server and flips to its
 * pages. The tests pick entries and check that the choices land in the default preferences and in
 * AppConfig, and that login opens next. A second test removes the network to bring up the retry
 * dialog, then restores it. Each test clears the session, server and language before and after, so
 * no choice carries over to the next test.
 */
package pl.garrevo.mlibro;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.garrevo.mlibro.activity.Screen1Login;
import pl.garrevo.mlibro.activity.WizardActivity;
import pl.garrevo.mlibro.model.LanguageCatalog;
import pl.garrevo.mlibro.model.Source;
import pl.garrevo.mlibro.sync.WizardState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First run: the wizard asks the default server for its lists, stores the choices and opens login. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    private Context app;

    /**
     * Starts the content server once for the class, before any app class reads the host settings.
     */
    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void freshInstall() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.forgetSessionServerAndLanguage(app);
    }

    @After
    public void forgetChoices() {
        TestSupport.forgetSessionServerAndLanguage(app);
    }

    private WizardActivity openWizard() {
        Screen1Login login = Robolectric.buildActivity(Screen1Login.class).setup().get();
        // With no server or language stored, the login screen starts the wizard; that same intent
        // is reused to build it.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(WizardActivity.class, next).setup().get();
    }

    private static ListView list(WizardActivity wizard, String tag) {
        // Each wizard page is a ListFragment found by its tag: "wizard2" holds the languages and
        // "wizard3" the servers.
        return ((ListFragment) wizard.getFragmentManager().findFragmentByTag(tag)).getListView();
    }

    @Test
    public void wizardStoresLanguageAndServerAndOpensLogin() {
        WizardActivity wizard = openWizard();
        ViewFlipper flipper = wizard.findViewById(R.id.flipper);
        // The flipper reaches page 1 only after the background fetch of the lists ends; waitFor
        // keeps running the main looper until then.
        TestSupport.waitFor(() -> flipper.getDisplayedChild() == 1);

        // the stand-in lists two servers, one English and one Polish
        ListView languages = list(wizard, "wizard2");
        assertEquals(2, languages.getAdapter().getCount());
        assertEquals("Polski", languages.getAdapter().getItem(1));
        Source russian = new Source("ru", "https://ru.example", "https://ru.example");
        russian.setLanguageCode("ru");
        // The catalog names a language by the expected native name even for a code the server does
        // not list.
        assertEquals("\u0420\u0443\u0441\u0441\u043a\u0438\u0439",
                new LanguageCatalog(new ArrayList<>(Arrays.asList(russian))).getLanguageNames()[0]);
        // Index 1 is the Polish entry; picking it must update both the stored preference and
        // AppConfig at once.
        shadowOf(languages).performItemClick(1);
        assertEquals("pl", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_language", null));
        assertEquals("pl", AppConfig.getLanguage());

        button(flipper.getChildAt(1)).performClick();
        assertEquals(2, flipper.getDisplayedChild());

        // servers are shown by host; the stored value is the server's API address
        ListView servers = list(wizard, "wizard3");
        String localhost = TestSupport.server().replace("127.0.0.1", "localhost");
        assertEquals(localhost.replace("http://", ""), servers.getAdapter().getItem(1));
        shadowOf(servers).performItemClick(1);
        button(flipper.getChildAt(2)).performClick();

        assertEquals(localhost, PreferenceManager.getDefaultSharedPreferences(app).getString("pref_server", null));
        assertEquals(localhost, AppConfig.getServerUrl());
        assertTrue(WizardState.isInitialized(app));
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Screen1Login.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void unreachableServerShowsRetryDialog() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the wizard treat the server as unreachable; the old
        // NetworkInfo is kept so Retry can succeed later.
        shadowOf(cm).setActiveNetworkInfo(null);
        WizardActivity wizard = openWizard();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(wizard.getString(R.string.server_not_found), shadowOf(dialog).getTitle().toString());
        // The wizard counts as initialized only after it finishes, so a failed fetch leaves the
        // first-run state in place.
        assertFalse(WizardState.isInitialized(app));

        // with the network back, Retry asks again and the wizard moves on to the language page
        shadowOf(cm).setActiveNetworkInfo(network);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewFlipper flipper = wizard.findViewById(R.id.flipper);
        TestSupport.waitFor(() -> flipper.getDisplayedChild() == 1);
        assertEquals(2, list(wizard, "wizard2").getAdapter().getCount());
    }

    /** The button of a wizard page. */
    private static Button button(View page) {
        ViewGroup group = (ViewGroup) page;
        // The page's button is taken to be its last child; moving it in the layout would break
        // this cast.
        return (Button) group.getChildAt(group.getChildCount() - 1);
    }
}
