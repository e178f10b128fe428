package com.ixrator.psengine;

import android.content.DialogInterface;
import android.widget.TextView;

import com.ixrator.polda5cze.R;

// Listener fired when user taps the confirmation button in the SD card
// list dialog. Applies the chosen card and updates the widgets.
final class SdCardConfirmListener implements DialogInterface.OnClickListener {

    // Parent listener.
    private SdCardChooserListener parent;

    // Constructor of the Listener.
    SdCardConfirmListener(SdCardChooserListener chooser) {
        // Confirming the current card again changes nothing. Otherwise the label updates and
        // totalSize is recomputed and shown. The free-space check on Download then compares
        // against the new value.
        parent = chooser;
    }

    // Confirmation of the card.
    public final void onClick(DialogInterface dialog, int button) {
        // Ignore the same card no selection.
        if (parent.owner.pickedCard == parent.owner.chosenCard)
            return;
        // Setting new SD card.
        parent.owner.chosenCard = parent.owner.pickedCard;
        ((TextView) parent.owner.engine.findViewById(R.id.textReady6)).setText(parent.owner.describeStorage(parent.owner.chosenCard));
        // Updating size widget.
        parent.owner.totalSize = parent.owner.computeRemainingBytes();
        ((TextView) parent.owner.engine.findViewById(R.id.textReady4)).setText(ObbDownloader.formatSize(parent.owner.totalSize));
    }
}
