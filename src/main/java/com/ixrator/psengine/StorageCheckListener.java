package com.ixrator.psengine;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import com.ixrator.polda5cze.R;

import java.io.File;

// Download Listener fired after Download button is hit.
// Checks storage state and free space. Continues with the
// download as soon as the storage is known to be usable.
final class StorageCheckListener implements View.OnClickListener {

    /**
     * The dialog listeners created here reach the downloader through this field.
     */
    final ObbDownloader owner;

    // Constructor of the handler.
    StorageCheckListener(ObbDownloader parent) {
        owner = parent;
    }

    // Storage checking onClick handler, starts the download
    // in case of enough space.
    public final void onClick(View buttonView) {
        // Storage space readiness check.
        String storageReasonMessage = null;
        // Storage availability depends at the Android version.
        String chosenState;
        // API 21+ checks the volume that holds the chosen directory, and 19–20 ask getStorageState
        // for the same path. Older levels only see primary external storage, whichever card is
        // chosen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            chosenState = Environment.getExternalStorageState(new File(owner.storageDirs[owner.chosenCard]));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            chosenState = Environment.getStorageState(new File(owner.storageDirs[owner.chosenCard]));
        } else {
            chosenState = Environment.getExternalStorageState();
        }
        // Prevent using unavailable storage.
        if (!Environment.MEDIA_MOUNTED.equals(chosenState)) {
            // Read-only mounts fail this check, as the download writes there. Shared storage gets
            // its own message; any other state is appended by name, e.g. 'removed'.
            if (Environment.MEDIA_SHARED.equals(chosenState)) {
                storageReasonMessage = owner.engine.getString(R.string.card_sharing);
            } else {
                storageReasonMessage = owner.engine.getString(R.string.card_unavailable) + "'" + chosenState + "'";
            }
        }
        // Make sure that selected location physically exists.
        if (storageReasonMessage == null) {
            // Check if the directory exists
            File chosenDir = new File(owner.storageDirs[owner.chosenCard]);
            // If not, try to create it.
            if (!chosenDir.exists() && !chosenDir.mkdirs()) {
                // The directory can't be created.
                storageReasonMessage = owner.engine.getString(R.string.card_unavailable) + "'UNAVAILABLE'";
            }
        }
        // A storage problem only shows a message; the download is not started.
        if (storageReasonMessage != null) {
            // Report why the storage can't be used.
            AlertDialog.Builder noSD = new AlertDialog.Builder(owner.engine);
            noSD.setMessage(storageReasonMessage);
            noSD.setPositiveButton(owner.engine.getString(R.string.cancel), new StorageDismissListener(this));
            noSD.create().show();
        } else {
            // The storage is ready, but do we have enough space?
            if (owner.getAvailableBytes(false, owner.chosenCard) < owner.totalSize) {
                // Much better ask for confirmation.
                AlertDialog.Builder noSpace = new AlertDialog.Builder(owner.engine);
                noSpace.setTitle(owner.engine.getString(R.string.no_space_capt));
                noSpace.setMessage(owner.engine.getString(R.string.no_space_info));
                // Too little free space only warns. Continuing starts the download exactly as when
                // space suffices.
                noSpace.setPositiveButton(owner.engine.getString(R.string.continue_anyway), new ContinueWithoutSpaceListener(this));
                noSpace.setNegativeButton(owner.engine.getString(R.string.cancel), new CancelWithoutSpaceListener(this));
                noSpace.create().show();
            } else {
                // Enough space, start the download.
                ObbDownloader.showProgressScreen(owner);
            }
        }
    }
}
