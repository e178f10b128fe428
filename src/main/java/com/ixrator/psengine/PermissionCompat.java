package com.ixrator.psengine;

import android.content.Context;
import android.os.Process;

/**
 * Permission check that works on every API level.
 */
final class PermissionCompat {

    static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
