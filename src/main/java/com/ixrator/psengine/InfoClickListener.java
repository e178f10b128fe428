/*
 * When its view is clicked, shows a one-button message dialog over the owning BillingController's
 * activity; the message text comes from owner.decodeBase32 and the button is wired to
 * DismissClickListener.
 */
package com.ixrator.psengine;

import android.app.AlertDialog;
import android.view.View;

import com.ixrator.polda5cze.R;

final class InfoClickListener implements View.OnClickListener {
    private BillingController owner;

    InfoClickListener(BillingController billingController) {
        owner = billingController;
    }

    public final void onClick(View view) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(owner.activity);
        // The message is decoded again on every click through the owning controller, not kept in a
        // field.
        alertDialog.setMessage(owner.decodeBase32("4G8FUSJPP69HMJJ4B8YJ7S3PMQ5CAZ39D26FFZ3IZBFCA7J6PRYJ7S3BZBUFH5QAN49MBJJNPGFHK4I9D298C4IBPL5F5JUE8JYZ9G3KP69RAJIQB22RK4IKDE8HY5SADSC73N2ABIYSCSTA4G8FUSJPP69RAJIQNM8YA6INDD5F44IIDQ2FKGIEMQGHY7IPPE5HCGQABQ8F5JJIZBFCA65DKP9HJ2DNZF1HKGIEMQSFC4IBPM9RHGICZB9F75UI6E2F94I8BGJC77IND2CHYDTBPDGYA7J6ZB9F9JXNBL5YAGXEBTGHC3QADD5HK7FI6M9R4JSABLFF12DUZFMRK5XEEZ9M6SIEMQ8CAGXED26FHSTADTCF4JXNP25FH5HI869RAJJXB258A4IQMQGRPJHI6ECH7STADQ8CA5JQZF1HT9GGEZ9MCJXXB29FZZ3IZBFCAJXENT5RMZ36ZBF84STAN3Q557J3PE8PRNTABQ88HGILBA9RPSTADIYSCSTB"));
        // The only button carries the cancel label; its listener has no action because AlertDialog
        // dismisses itself.
        alertDialog.setPositiveButton(owner.activity.getString(R.string.cancel), new DismissClickListener(this));
        alertDialog.create().show();
    }
}
