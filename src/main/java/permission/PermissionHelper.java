package permission;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Storage permission requests. Request code 0 is the one the activities' onRequestPermissionsResult
 * handles.
 */
public final class PermissionHelper {
    public static void requestPermissions(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, 0);
    }

    public static boolean shouldShowRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
    }
}
