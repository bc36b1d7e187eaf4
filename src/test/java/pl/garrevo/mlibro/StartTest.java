/*
 * Opens the login activity with no earlier setup and checks that the app's MlibroApplication is in
 * use and that the next started activity is the first-run wizard. The wizard is then built from
 * that intent, and the test waits until it shows the language selection text. The server is
 * started once for the class.
 */
package pl.garrevo.mlibro;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.garrevo.mlibro.activity.Screen1Login;
import pl.garrevo.mlibro.activity.WizardActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts as Android starts it, and a fresh install hands on to the first-run wizard. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Test
    public void freshInstallOpensWizard() {
        Screen1Login login = Robolectric.buildActivity(Screen1Login.class).setup().get();
        assertTrue(login.getApplication() instanceof MlibroApplication);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());

        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, next).setup().get();
        TestSupport.waitFor(() -> TestSupport.describe(wizard).contains(wizard.getString(R.string.select_language)));
        // The description is printed for inspection only; nothing is asserted on it.
        System.out.println(TestSupport.describe(wizard));
    }
}
