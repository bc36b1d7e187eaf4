/*
 * QR scanning screen. It shows the scan view when camera permission is granted and, otherwise, a
 * panel with a button to the app's system settings. A scan starts CaptureActivity for a result.
 * The decoded text is parsed into a LessonLink and opened with LessonLinkLauncher, or shown as a
 * toast when it does not parse. The permission check runs on each onStart, so coming back from
 * settings with the permission granted switches the views.
 */
package pl.garrevo.mlibro.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.client.android.CaptureActivity;

import norretix.exception.NorretixException;

import pl.garrevo.mlibro.AppConfig;
import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.data.RecordParser;
import pl.garrevo.mlibro.model.LessonLink;
import pl.garrevo.mlibro.sync.LessonLinkLauncher;
import pl.garrevo.mlibro.util.PermissionsKt;

public class Screen1QRActivity extends AppCompatActivity {

    private View scanView;
    private View permissionView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 1 is the request code used by startScan
        if (requestCode != 1 || resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            // CaptureActivity returns the decoded text in the SCAN_RESULT extra.
            String scan = intent.getStringExtra("SCAN_RESULT");
            RecordParser parser = new RecordParser();
            LessonLink link = parser.parse(scan);
            if (link != null) {
                LessonLinkLauncher launcher = new LessonLinkLauncher(this, link);
                launcher.viewLesson();
            }
            else {
                // Text that is not a lesson link is shown as a long toast.
                Toast.makeText(this, scan, Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e) {
            new NorretixException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {

        // Only request code 1732 is handled; results for any other code are ignored.
        if (requestCode == 1732) {
            // An empty results array, which Android sends when the request is interrupted, counts
            // as denied and shows the permission panel.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                scanView.setVisibility(View.VISIBLE);
                permissionView.setVisibility(View.GONE);
            }
            else {
                scanView.setVisibility(View.GONE);
                permissionView.setVisibility(View.VISIBLE);
            }
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow acts like back; other items go to the default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppConfig.initApp(this);
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.screen1_qr);
            NavigationHelper.initToolbarRes(this, R.string.qr_scanner);
            scanView = findViewById(R.id.ScanView);
            permissionView = findViewById(R.id.PermissionView);
            bindButtons();
        }
        catch(Exception e) {
            new NorretixException(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateCameraView();
    }

    private void updateCameraView() {
        try {
            // With no permission, the views stay as they are until onRequestPermissionsResult
            // switches them.
            if (PermissionsKt.hasCameraPermission(this)) {
                scanView.setVisibility(View.VISIBLE);
                permissionView.setVisibility(View.GONE);
            }
            else {
                PermissionsKt.requestCameraPermission(this);
            }
        }
        catch(Exception e) {
            new NorretixException(e);
        }
    }

    private void bindButtons() {
        Button button = findViewById(R.id.ScanButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startScan();
            }
        });
        button = findViewById(R.id.PermissionButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openAppSettings();
            }
        });
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens the system details page for this package, where the user can grant the camera
        // permission by hand.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void startScan() {
        try {
            Intent intent = new Intent(this, CaptureActivity.class);
            // Request code 1 must match the check in onActivityResult, or the scan result is
            // dropped.
            startActivityForResult(intent, 1);
        }
        catch (Exception e) {
            new NorretixException(e);
        }
    }
}
