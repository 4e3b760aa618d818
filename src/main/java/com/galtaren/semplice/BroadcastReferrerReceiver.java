/*
 * Stores an invitation id taken from the "referrer" string extra of an incoming broadcast, passing
 * it to Preferences.setInvitationId. Any failure is logged and dropped.
 */
package com.galtaren.semplice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galtaren.semplice.utils.Preferences;

public class BroadcastReferrerReceiver extends BroadcastReceiver {
    private SharedPreferences settings;

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            settings = PreferenceManager.getDefaultSharedPreferences(context);
            String referrer = intent.getStringExtra("referrer");
            Log.i("BroadcastReferrerReceiv", "Receiver " + referrer);

            // A missing extra gives null here, so contains throws and the catch below logs it.
            if (referrer.contains("invitationID=")) {
                // The offset 13 is the length of "invitationID=". If fewer than 36 characters
                // follow the key, substring throws and the catch logs it.
                String invitationID = referrer.substring(referrer.indexOf("invitationID=") + 13, referrer.indexOf("invitationID=") + 13 + 36);
                Log.i("BroadcastReferrerReceiv", "invitationId " + invitationID);
                Preferences.setInvitationId(context, invitationID);
            }
        } catch (Exception e) {
            Log.e("BroadcastReferrerReceiv", "Error: " + e.getMessage());
        }

    }
}
