/*
 * Handles an invitation link. When the launching intent carries a URI, it resets the default
 * preferences while keeping the username and device token, and stores the link's invitationID.
 * With or without a URI, it then logs out of Facebook, opens AuthActivity as the root of a new
 * task and finishes itself, with no layout of its own.
 */
package com.galtaren.semplice.invitations;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.galtaren.semplice.auth.AuthActivity;
import com.galtaren.semplice.utils.Preferences;
import com.galtaren.semplice.utils.Utilities;

public class SponsorActivity extends AppCompatActivity {

    private SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        Log.i("SponsorActivity", "OnCreate deepLink");

        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            data.getQueryParameterNames();
            String invitationID = data.getQueryParameter("invitationID");

            // Read before the wipe below and written back after it, so these two values outlive
            // the reset.
            String username = Preferences.getUsername(this);
            String deviceToken = Preferences.getDeviceToken(this);

            // apply updates the in-memory preferences at once, so the writes that follow land on
            // the emptied store.
            settings
                    .edit()
                    .clear()
                    .apply();
            Utilities.clearFacebookPrefs(settings);

            Preferences.setUsername(this, username);
            Preferences.setDeviceToken(this, deviceToken);
            Preferences.setInvitationId(this, invitationID);
        }

        Utilities._facebookLogout(settings);
        Intent authActivityIntent = new Intent(this, AuthActivity.class);
        // Clearing the task removes every earlier screen, so Back from the login screen cannot
        // return to them.
        authActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(authActivityIntent);
        finish();
    }
}
