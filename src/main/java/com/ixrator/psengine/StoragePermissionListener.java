package com.ixrator.psengine;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.ixrator.permission.PermissionHelper;

// Permission handling Listener driven by a storage permission dialog button.
final class StoragePermissionListener implements DialogInterface.OnClickListener {

    // Stored reference to this application object.
    private PSEngine engine;

    // Constructor of the Listener.
    StoragePermissionListener(PSEngine engineParam) {
        // Set application object reference.
        engine = engineParam;
    }

    // Requests the storage permission if it is still needed.
    public final void onClick(DialogInterface di, int button) {
        // No permission request pending.
        engine.awaitingPermission = false;
        // If storage write permission is needed and not granted, we need to ask.
        String[] permissions = new String[engine.isStorageWritable()
                && PermissionCompat.checkSelfPermission(engine, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ? 1 : 0];
        // This repeats the test that sized the array, so index 0 exists exactly when it is filled.
        // When the test fails, the request goes out with an empty array and awaitingPermission is
        // still set true.
        if (engine.isStorageWritable()
                && PermissionCompat.checkSelfPermission(engine, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission needed for storage write.
            permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        // Mark that we have pending permission request.
        engine.awaitingPermission = true;
        // Invoke the permission request.
        PermissionHelper.requestAppPermissions(engine, permissions, 0);
    }
}
