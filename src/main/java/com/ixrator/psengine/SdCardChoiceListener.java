package com.ixrator.psengine;

import android.content.DialogInterface;

// Listener that processes card choice from those offered
// in the SD card choose dialog.
final class SdCardChoiceListener implements DialogInterface.OnClickListener {

    // Parent listener.
    private SdCardChooserListener parent;

    // Constructor of the Listener.
    SdCardChoiceListener(SdCardChooserListener chooser) {
        // Only records the tapped position; the confirm button applies it as the chosen card.
        parent = chooser;
    }

    // Click selection of the card.
    public final void onClick(DialogInterface dialog, int index) {
        // Storing index of new SD card.
        parent.owner.pickedCard = index;
    }
}
