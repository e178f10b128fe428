package com.ixrator.permission;

import android.app.Activity;
import android.os.Build;

/**
 * Asks the system for permissions at run time, which it does from API 23 on; the answer comes
 * to the activity's onRequestPermissionsResult.
 */
public final class PermissionHelper {

    public static void requestAppPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
