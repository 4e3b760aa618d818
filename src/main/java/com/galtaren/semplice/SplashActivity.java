/*
 * Shows the splash layout with the status bar hidden. After Constants.WAIT_START_MAIN_ACTIVITY it
 * opens BuildingsActivity when a login token is stored, and AuthActivity otherwise. It finishes
 * itself either way.
 */
package com.galtaren.semplice;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.galtaren.semplice.auth.AuthActivity;
import com.galtaren.semplice.building.BuildingsActivity;
import com.galtaren.semplice.utils.Constants;
import com.galtaren.semplice.utils.Utilities;

public class SplashActivity extends AppCompatActivity {

    private SharedPreferences settings;
    /**
     * Created with the activity on the main thread, so the delayed redirect runs on the UI thread.
     * onDestroy clears its queue.
     */
    private Handler handler = new Handler();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        Utilities.hideStatusBar(this);

        // Redirect if user is already logged
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A token counts only when its key is present with a non-empty value, and either
                // key is enough. Example: accessToken "" with facebook_profile_access_token "abc"
                // goes to BuildingsActivity.
                if ((settings.contains("accessToken") && !settings.getString("accessToken", "").equals("")) || (settings.contains("facebook_profile_access_token") && !settings.getString("facebook_profile_access_token", "").equals(""))) {
                    startActivity(new Intent(SplashActivity.this, BuildingsActivity.class));
                    SplashActivity.this.finish();
                } else {
                    startActivity(new Intent(SplashActivity.this, AuthActivity.class));
                    SplashActivity.this.finish();
                }
            }
        }, Constants.WAIT_START_MAIN_ACTIVITY);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash (back) also drops the redirect still waiting.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


}
