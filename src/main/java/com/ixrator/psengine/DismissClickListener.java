/*
 * Button listener for the info dialog that does nothing on click; AlertDialog closes the dialog
 * itself after a button press.
 */
package com.ixrator.psengine;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    private InfoClickListener owner;

    DismissClickListener(InfoClickListener infoClickListener) {
        owner = infoClickListener;
    }

    public final void onClick(DialogInterface dialog, int which) {
    }
}
