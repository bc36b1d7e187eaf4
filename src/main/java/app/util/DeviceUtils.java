/*
 * Derives a stable device identifier by hashing the ANDROID_ID setting into a name-based UUID.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceUtils {

	public static String uuidFromString(String androidId) {
		String uuid = androidId;
		try {
			// nameUUIDFromBytes builds an MD5-based version 3 UUID, so the same id always gives
			// the same UUID. If UTF-8 were unsupported, the raw id is returned unchanged.
			uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
		} catch (UnsupportedEncodingException e) {
			AppLogger.warn("NORRETIX", "Could not create UUID based on android id");
		}
		return uuid;
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

    public static String getDeviceUuid(Context context) {
        return uuidFromString(getAndroidId(context));
    }

}
