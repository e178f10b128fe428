package com.ixrator.psengine;

import android.app.AlertDialog;
import android.view.View;

import com.ixrator.polda5cze.R;

// Listener handling SD card selection button hits.
final class SdCardChooserListener implements View.OnClickListener {

    /**
     * The choice, confirm and cancel listeners reach the downloader through this field.
     */
    final ObbDownloader owner;

    // Constructor of the Listener.
    SdCardChooserListener(ObbDownloader parent) {
        owner = parent;
    }

    // Brings up card chooser Dialog.
    public final void onClick(View buttonView) {
        // A pick only sets pickedCard; chosenCard changes when confirm is pressed, so cancelling
        // keeps the old card.
        AlertDialog.Builder storagePopup = new AlertDialog.Builder(owner.engine);
        storagePopup.setTitle(owner.engine.getString(R.string.change_sd));
        // Text line items for card chooser content.
        String[] list = new String[owner.storageDirs.length];
        // One line per storage directory, in order, so a list position is also an index into
        // storageDirs.
        for (int i = 0; i < owner.storageDirs.length; i++) {
            list[i] = owner.describeStorage(i);
        }
        // Check the current chosen index bounds.
        if (owner.chosenCard < 0 || owner.chosenCard >= owner.storageDirs.length) {
            // Primary card is used.
            owner.chosenCard = 0;
        }
        // Remember the current choice.
        owner.pickedCard = owner.chosenCard;
        // Setting provided list content as single choice items.
        storagePopup.setSingleChoiceItems(list, owner.chosenCard, new SdCardChoiceListener(this));
        // Confirm button to apply the choice.
        storagePopup.setPositiveButton(owner.engine.getString(R.string.card_set), new SdCardConfirmListener(this));
        // Close button to hide dialog and store no change.
        storagePopup.setNegativeButton(owner.engine.getString(R.string.cancel), new SdCardCancelListener(this));
        // Brings up the SD card chooser Dialog.
        storagePopup.create().show();
    }
}
