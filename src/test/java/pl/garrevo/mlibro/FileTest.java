/*
 * Robolectric tests of Screen4File for the file-type resource of course 101. Before each test the
 * FileProvider root cache is cleared, the student logs in, and the course list and tables are
 * fetched. open() takes the resource from the parsed course table and starts the screen with it;
 * download() taps the start button and runs the ResourceIntentService that the tap started. The
 * tests then check the stored file, the button texts and visibility, the VIEW intent with its
 * content URI and read-permission flag, deletion after confirming the dialog, and the toast shown
 * when no activity can open the file.
 */
package pl.garrevo.mlibro;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.core.content.FileProvider;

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
import java.lang.reflect.Field;
import java.util.HashMap;

import pl.garrevo.mlibro.activity.Screen4File;
import pl.garrevo.mlibro.api.LessonResource;
import pl.garrevo.mlibro.model.Resource;
import pl.garrevo.mlibro.model.ResourceWrapper;
import pl.garrevo.mlibro.service.ResourceIntentService;
import pl.garrevo.mlibro.sync.SynchroManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.garrevo.mlibro.TestSupport.click;
import static pl.garrevo.mlibro.TestSupport.runStartedService;
import static pl.garrevo.mlibro.TestSupport.text;

/** File details: download the file, open it in a viewer through the FileProvider, delete it. */
@RunWith(RobolectricTestRunner.class)
public class FileTest {

    /**
     * Application context, set before each test and used by the helpers and the cleanup.
     */
    private Application app;

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    /**
     * FileProvider keeps the roots it read in a static cache, and each Robolectric test has its
     * own files folder: forget the roots of the test before, and leave none to the test after.
     */
    private static void forgetFileProviderRoots() throws Exception {
        // Reads FileProvider's private static "sCache" field by reflection; if the library has no
        // field of that name, getDeclaredField throws NoSuchFieldException and setup fails.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((HashMap<?, ?>) roots.get(null)).clear();
    }

    @Before
    public void logIn() throws Exception {
        // Cleared before login so the first content URI built in this test resolves its roots
        // against this test's files folder.
        forgetFileProviderRoots();
        app = RuntimeEnvironment.getApplication();
        TestSupport.logIn(app, "student", "student-pass");
        // The table of course 101 must be fetched here, because open() parses it from local data.
        TestSupport.fetchCourseListAndTables(app);
    }

    @After
    public void logOut() throws Exception {
        // Cleared again so the roots of this test do not leak into the next one.
        forgetFileProviderRoots();
        TestSupport.logOut(app);
    }

    /** The worksheet of course 101 as the course table hands it to the screen. */
    private Screen4File open() {
        // Stays null if the table has no "file" resource; if there are several, the loop keeps the
        // last one.
        Resource worksheet = null;
        for (LessonResource resource : SynchroManager.parseTable(app, "101").getResources()) {
            if (resource.getType().equals("file")) {
                // toListItem wraps the resource, and the Resource inside is what the screen takes
                // under the "mlibro.key.file.item" extra.
                worksheet = ((ResourceWrapper) resource.toListItem()).getResource();
            }
        }
        Intent intent = new Intent(app, Screen4File.class).putExtra("mlibro.key.file.item", worksheet);
        return Robolectric.buildActivity(Screen4File.class, intent).setup().get();
    }

    private void download(Screen4File screen) {
        // Before download, the start button triggers the download; running the started service
        // completes it before the caller's next assertion.
        click(screen, R.id.lessonStartButton);
        runStartedService(screen, ResourceIntentService.class);
    }

    @Test
    public void downloadOpenAndDelete() {
        // Path of the downloaded worksheet in the app's download folder, used to check that the
        // file exists after download and is gone after delete.
        File stored = new File(AppConfig.getDownloadFolder(), "speed-worksheet.txt");
        Screen4File screen = open();
        assertEquals("Speed worksheet", text(screen, R.id.lessonTitle));
        // Matches the download label, a space, a size of digits and dots, an optional K and B,
        // e.g. "<download> 1.2 KB" or "<download> 512 B".
        assertTrue(text(screen, R.id.lessonStartButton).matches(app.getString(R.string.download) + " [0-9.]+ K?B"));

        download(screen);
        assertTrue(stored.exists());
        // Once the file is stored, the same button reads start and the uninstall button appears.
        assertEquals(app.getString(R.string.start), text(screen, R.id.lessonStartButton));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lessonUninstallButton).getVisibility());

        click(screen, R.id.lessonPlayButton);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        // The read-grant flag lets the viewer app read the content URI; without it, only the app
        // itself could open the file.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI is built by FileProvider from its authority and the "downloads" root name,
        // followed by the file name.
        assertEquals("content://pl.garrevo.fileprovider/downloads/speed-worksheet.txt", viewer.getDataString());

        click(screen, R.id.lessonUninstallButton);
        // Confirms the delete dialog, then idles the looper so the deletion and the UI refresh run
        // before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(screen.getMainLooper()).idle();
        assertFalse(stored.exists());
        // Only the prefix is checked, because the size after it varies.
        assertTrue(text(screen, R.id.lessonStartButton).startsWith(app.getString(R.string.download) + " "));
        assertEquals(View.GONE, screen.findViewById(R.id.lessonUninstallButton).getVisibility());
    }

    /** With no viewer for the file's type the app says so. */
    @Test
    public void noViewer() {
        Screen4File screen = open();
        download(screen);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException from
        // startActivity when no activity resolves the intent, which acts as a device with no
        // viewer.
        shadowOf(app).checkActivities(true);
        // After download the start button also opens the file, so this tap tries to start the
        // viewer.
        click(screen, R.id.lessonStartButton);
        // The message is the file_viewer_message format filled with the file's MIME type.
        assertEquals(String.format(app.getString(R.string.file_viewer_message), "text/plain"), ShadowToast.getTextOfLatestToast());
    }
}
