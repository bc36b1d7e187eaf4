/*
 * Checks and requests the camera and record-audio runtime permissions. The has* methods only
 * check. The request* methods check first, ask through ActivityCompat when the permission is not
 * granted, and log the outcome. The user's answer arrives later in the activity's
 * onRequestPermissionsResult.
 */
package pl.garrevo.mlibro.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util.AppLogger;

public final class PermissionsKt {

    /**
     * Returns the current grant state only; nothing is requested.
     */
    public static final boolean hasCameraPermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public static final boolean hasRecordAudioPermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public static final void requestCameraPermission(Activity activity) {
        // Runtime requests exist from Android 6.0 (API 23); below that, permissions are granted at
        // install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                AppLogger.debug("MLIBRO", "PERMISSION: CAMERA requesting the permission");
                // Both request methods use code 1732, so the result callback must read the
                // permissions array to tell them apart.
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 1732);
                return;
            }
            AppLogger.debug("MLIBRO", "PERMISSION: CAMERA permission has already been granted");
            return;
        }
        AppLogger.debug("MLIBRO", "PERMISSION: Permissions are automatically granted on SDK<23 upon installation");
    }

    public static final void requestRecordAudioPermission(Activity activity) {
        // Here the request path starts at API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                AppLogger.debug("MLIBRO", "PERMISSION: RECORD_AUDIO requesting the permission");
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, 1732);
                return;
            }
            AppLogger.debug("MLIBRO", "PERMISSION: RECORD_AUDIO permission has already been granted");
            return;
        }
        AppLogger.debug("MLIBRO", "PERMISSION: Permissions are automatically granted on SDK<21 upon installation");
    }
}
