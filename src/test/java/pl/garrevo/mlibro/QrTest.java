/*
 * Tests the QR screen end to end: the camera permission gate, then scans whose picture is made
 * from a chosen text, decoded by the scanner activity and handed back to the screen as an activity
 * result. Each test logs in with the player through TestSupport, checks that the server answers
 * 200, and logs out afterwards. The screen's response is read from what it starts next, the dialog
 * it shows or the toast it posts.
 */
package pl.garrevo.mlibro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import pl.garrevo.mlibro.activity.Screen1QRActivity;
import pl.garrevo.mlibro.activity.Screen5Web;
import pl.garrevo.mlibro.sync.RemoteSync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The QR scanner: camera permission, a scan through the scanner app, then the lesson the code names. */
@RunWith(RobolectricTestRunner.class)
public class QrTest {

    private Application app;

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void logIn() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.logInWithPlayer(app);
        // Makes a server that does not answer 200 after the login fail in setup, not in a later
        // assertion.
        assertEquals(200, new RemoteSync(app).getServerCode());
    }

    @After
    public void logOut() {
        TestSupport.logOut(app);
    }

    /** Scans a QR code showing the text: the scanner app decodes its picture and answers the screen. */
    private static void scan(Screen1QRActivity screen, String text) throws Exception {
        screen.findViewById(R.id.ScanButton).performClick();
        // The scan button must start CaptureActivity for a result; that intent is reused below
        // both to build the scanner and as the request the result answers.
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        // Cleared so that getNextStartedActivity in the tests returns only what the screen starts
        // after the result, not the scanner request.
        shadowOf(screen).clearNextStartedActivities();
        // Encodes the text as a 240 by 240 QR matrix; each set module becomes a black pixel and
        // each clear one white, for example a set bit at (0, 0) paints pixel (0, 0) black.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                image.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File picture = File.createTempFile("qr-code", ".png");
        ImageIO.write(image, "png", picture);
        // The property names the picture file only while the scanner activity is built; the
        // finally block clears it so a later scan or test never reads a stale path.
        System.setProperty("zxing.capture.image", picture.getPath());
        try {
            CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, capture).setup().get();
            // Hands the scanner's own result code and intent to the screen as the answer to its
            // capture request, as Android would after the scanner finished.
            shadowOf(screen).receiveResult(capture, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        } finally {
            System.clearProperty("zxing.capture.image");
        }
        TestSupport.waitFor(() -> true);
    }

    private Screen1QRActivity scanner() {
        // Granted before the screen is built, so it opens ready to scan instead of asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(Screen1QRActivity.class).setup().get();
    }

    /** Without the camera permission it is asked for; refused, the screen offers the app settings; granted, the scan button. */
    @Test
    public void cameraPermissionPath() {
        // Built with no camera permission granted, the screen requests it at once with request
        // code 1732.
        Screen1QRActivity screen = Robolectric.buildActivity(Screen1QRActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1732, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);

        // The answer is fed in by hand because Robolectric records the permission request but
        // never answers it.
        screen.onRequestPermissionsResult(1732, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, screen.findViewById(R.id.ScanView).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.PermissionView).getVisibility());
        // Cleared so the next started activity is the one the permission button opens.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(R.id.PermissionButton).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app's own package, the page where the user can grant
        // the camera permission.
        assertEquals("package:pl.garrevo.mlibro", settings.getDataString());

        // A later grant through the same callback swaps the two views back.
        screen.onRequestPermissionsResult(1732, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ScanView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.PermissionView).getVisibility());
    }

    /** The code of an installed lesson plays it. */
    @Test
    public void scannedInstalledLessonPlays() throws Exception {
        // Installed first, so the scanned lesson id is found locally and played instead of asked
        // about.
        TestSupport.installLesson(app, "5001");
        Screen1QRActivity screen = scanner();
        scan(screen, TestSupport.server() + "/lesson/view/5001");
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Screen5Web.class.getName(), play.getComponent().getClassName());
        assertEquals("5001", play.getStringExtra("mlibro.key.lesson.lesson_id"));
    }

    /** The code of a lesson not installed asks, then opens the lesson's page in the browser. */
    @Test
    public void scannedOtherLessonOpensItsPage() throws Exception {
        Screen1QRActivity screen = scanner();
        // The code names another host, yet the page opened below is on the configured server: only
        // the lesson id from the path is kept.
        scan(screen, "https://www.example.org/lesson/view/5002");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to view lesson:\n5002", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(TestSupport.server() + "/lesson/view/5002", open.getDataString());
    }

    /** Text that is no lesson code is shown as it is. */
    @Test
    public void scannedOtherTextShowsAsToast() throws Exception {
        Screen1QRActivity screen = scanner();
        scan(screen, "Class 7B: bring a ruler");
        assertEquals("Class 7B: bring a ruler", ShadowToast.getTextOfLatestToast());
        // After the toast, plain text opens nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
