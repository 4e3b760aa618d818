/*
 * Shows the signed-in user's account screen and runs logout. onCreate wires the views and click
 * handlers, then starts a GET of the current profile whose reply fills the name, email and
 * username fields. The OK button of the logout dialog starts a four-request chain, and onSuccess
 * launches each step after the previous one succeeds: delete the device token, delete the device,
 * revoke the access token, revoke the refresh token, then clear preferences and finish. Every
 * reply comes back through the APIAsyncTask.Callback methods and is routed by its request ID. The
 * AsyncTask fields let the lifecycle methods cancel requests still in flight.
 */
package com.galtaren.semplice.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaren.semplice.R;
import com.galtaren.semplice.api.APIAsyncTask;
import com.galtaren.semplice.api.JsonDeleteRequest;
import com.galtaren.semplice.api.JsonGetRequest;
import com.galtaren.semplice.api.JsonPostRequest;
import com.galtaren.semplice.api.Response;
import com.galtaren.semplice.building.Profile;
import com.galtaren.semplice.profile.notifications.NotificationsActivity;
import com.galtaren.semplice.utils.Preferences;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;
import com.galtaren.semplice.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

public class ProfileActivity extends AppCompatActivity implements APIAsyncTask.Callback{

    /**
     * Request IDs are passed to APIAsyncTask.doRequest and handed back to each callback. onSuccess
     * switches on them, so each value must stay distinct.
     */
    private static final int PROFILE_ME_REQUEST_ID = 0;
    private static final int REVOCATION_ACCESS_TOKEN_REQUEST_ID = 1;
    private static final int REVOCATION_REFRESH_TOKEN_REQUEST_ID = 2;
    private static final int DEVICES_REQUEST_ID = 3;
    private static final int TOKENS_REQUEST_ID = 4;

    private RelativeLayout toolbarMaterial, rlConfigureNotifications;
    private SanFranciscoProRegularTextView tvChangePassword, tvName, tvEmail, tvNameLabel, tvEmailLabel;
    private SanFranciscoProBoldTextView tvUsername, tvTitle, tvLogout;
    private ProgressBar pbLoading;
    private LinearLayout llContainer;

    private SharedPreferences settings;

    /**
     * Each field keeps only the latest task of its kind. Starting the same request again replaces
     * the reference, so onPause and onStop can cancel only that latest task.
     */
    private AsyncTask asyncTaskProfileMe, asyncTaskRevocationAccessToken,
            asyncTaskRevocationRefreshToken, asyncTaskDevices, asyncTaskTokens;

    /**
     * Set only by a successful profile load, and read only while onSuccess fills the views.
     */
    private Profile profile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        rlConfigureNotifications    = (RelativeLayout)                  findViewById(R.id.rlConfigureSubscriptions);
        toolbarMaterial             = (RelativeLayout)                  findViewById(R.id.toolbarMaterialDefault);
        tvChangePassword            = (SanFranciscoProRegularTextView)  findViewById(R.id.tvChangePassword);
        tvUsername                  = (SanFranciscoProBoldTextView)     findViewById(R.id.tvUsername);
        tvName                      = (SanFranciscoProRegularTextView)  findViewById(R.id.tvName);
        tvNameLabel                 = (SanFranciscoProRegularTextView)  findViewById(R.id.tvNameLabel);
        tvEmail                     = (SanFranciscoProRegularTextView)  findViewById(R.id.tvEmail);
        tvEmailLabel                = (SanFranciscoProRegularTextView)  findViewById(R.id.tvEmailLabel);
        tvTitle                     = (SanFranciscoProBoldTextView)     toolbarMaterial.findViewById(R.id.tvTitle);
        tvLogout                    = (SanFranciscoProBoldTextView)     findViewById(R.id.tvLogout);
        pbLoading                   = (ProgressBar)                     findViewById(R.id.pbLoading);
        llContainer                 = (LinearLayout)                    findViewById(R.id.llContainer);

        // Default shared preferences. They are read here for the stored access-token key and
        // passed to every request and to the logout helpers.
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        tvTitle.setText(getResources().getString(R.string.account));

        tvChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, ChangePasswordActivity.class);

                Bundle bundle = new Bundle();
                // Passes whatever tvUsername shows right now under the email key. The value
                // therefore depends on whether the profile load or an error callback last wrote
                // that view.
                bundle.putString("email", tvUsername.getText().toString());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // The change-password button is hidden only when the stored access-token key exists and
        // holds a non-empty string. A missing key or an empty value both leave it visible.
        if(settings.contains("facebook_profile_access_token") &&
                !settings.getString("facebook_profile_access_token", "").equals("")) {
            tvChangePassword.setVisibility(View.GONE);
        } else {
            tvChangePassword.setVisibility(View.VISIBLE);
        }

        tvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                TextView title = new TextView(ProfileActivity.this);
                title.setText(getString(R.string.alert));
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                title.setTextColor(ContextCompat.getColor(ProfileActivity.this, R.color.black));
                title.setTypeface(Utilities.getSanFranciscoFontBold(ProfileActivity.this), Typeface.BOLD);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProfileActivity.this, R.style.SempliceAlertDialog);
                alertDialogBuilder.setCustomTitle(title);
                alertDialogBuilder.setMessage(getString(R.string.logout_confirm));
                alertDialogBuilder.setCancelable(true);
                // OK starts the logout chain at its first step. The remaining steps start one at a
                // time from onSuccess.
                alertDialogBuilder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        _apiTokens();
                    }
                })
                        .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                // The dialog is shown before its window, message view and buttons are restyled
                // below, because those are reached through the shown dialog.
                alertDialog.show();

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(alertDialog.getWindow().getAttributes());
                // Integer division runs first. A 1080 px wide screen gives 1080/100 = 10, then 10
                // * 95 = 950 px.
                params.width = metrics.widthPixels/100 * 95; //here u can apply the scrren width to dynamically fit inside all screen sizes
                alertDialog.getWindow().setAttributes(params);

                // findViewById can return null here, in which case the message keeps its default
                // style.
                TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                if(textView != null) {
                    textView.setGravity(Gravity.CENTER);
                    textView.setTypeface(Utilities.getSanFranciscoFontRegular(ProfileActivity.this));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }

                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // These margins are raw pixels, not dp, so their on-screen size changes with
                // screen density.
                titleParams.setMargins(20, 40, 20, 0);
                title.setLayoutParams(titleParams);

                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if(positiveButton != null) {
                    LinearLayout.LayoutParams positiveParams = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f
                    );
                    positiveParams.setMargins(20, 0, 20, 0);
                    positiveParams.gravity = Gravity.CENTER;
                    positiveButton.setLayoutParams(positiveParams);
                    positiveButton.setTypeface(Utilities.getSanFranciscoFontBold(ProfileActivity.this), Typeface.BOLD);
                    positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                    // Centres the button bar and hides its child at index 1. Which view sits in
                    // that slot comes from the platform's dialog layout, and the cast assumes the
                    // parent is a LinearLayout.
                    LinearLayout parent = (LinearLayout) positiveButton.getParent();
                    parent.setGravity(Gravity.CENTER);
                    View leftSpacer = parent.getChildAt(1);
                    leftSpacer.setVisibility(View.GONE);
                }

                Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if(negativeButton != null) {
                    LinearLayout.LayoutParams negativeParams = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f
                    );
                    negativeParams.setMargins(20, 0, 20, 0);
                    negativeParams.gravity = Gravity.CENTER;
                    negativeButton.setLayoutParams(negativeParams);
                    negativeButton.setTypeface(Utilities.getSanFranciscoFontBold(ProfileActivity.this), Typeface.BOLD);
                    negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                    // The cancel button gets the same treatment. When both buttons share a parent,
                    // this pass repeats the bar changes made above.
                    LinearLayout negativeParent = (LinearLayout) negativeButton.getParent();
                    negativeParent.setGravity(Gravity.CENTER);
                    View negativeLeftSpacer = negativeParent.getChildAt(1);
                    negativeLeftSpacer.setVisibility(View.GONE);
                }
            }
        });

        rlConfigureNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, NotificationsActivity.class);
                startActivity(intent);
            }
        });

        // The profile load starts on every creation, and only its success makes llContainer
        // visible.
        _apiProfileMe();
    }

    /**
     * Second logout step: a DELETE to /v1/Profiles/Me/devices with this device's ID in the body.
     * It is started from onSuccess after the tokens request succeeds, and its own success moves
     * the chain on to access-token revocation.
     */
    public void _apiDevices() {
        Uri.Builder builder = new Uri.Builder ();
        builder.scheme("https")
                .authority("api.backend-service.example")
                .appendPath("v1")
                .appendPath("Profiles")
                .appendPath("Me")
                .appendPath("devices");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("deviceID", Preferences.getDeviceId(this));

        asyncTaskDevices = APIAsyncTask.doRequest(this, new JsonDeleteRequest(builder, params),
                Object.class, this, DEVICES_REQUEST_ID, true, settings);
    }

    /**
     * First logout step, run from the confirm dialog: a DELETE to /v1/Profiles/Me/tokens carrying
     * the stored device token. On success, onSuccess calls _apiDevices.
     */
    public void _apiTokens() {
        Uri.Builder builder = new Uri.Builder ();
        builder.scheme("https")
                .authority("api.backend-service.example")
                .appendPath("v1")
                .appendPath("Profiles")
                .appendPath("Me")
                .appendPath("tokens");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("deviceToken", Preferences.getDeviceToken(this));

        asyncTaskTokens = APIAsyncTask.doRequest(this, new JsonDeleteRequest(builder, params),
                Object.class, this, TOKENS_REQUEST_ID, true, settings);
    }

    /**
     * Third step: a form-encoded POST to /connect/revocation for the current access token. The
     * client_id depends on the stored access-token preference: a missing or empty value sends the
     * first id, any other value sends the second. Success leads to refresh-token revocation.
     */
    public void _apiRevocationAccessToken() {
        Uri.Builder builder = new Uri.Builder ();
        builder.scheme("https")
                .authority("api.backend-service.example")
                .appendPath("connect")
                .appendPath("revocation");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("client_id",
                settings.getString("facebook_profile_access_token", "").equals("") ?
                        "mobile" : "mobile-facebook");
        params.put("token_type_hint", "access_token");
        params.put("token", Preferences.getAccessToken(this));

        asyncTaskRevocationAccessToken = APIAsyncTask.doRequest(this,
                new JsonPostRequest(builder, params, "application/x-www-form-urlencoded"),
                Object.class, this, REVOCATION_ACCESS_TOKEN_REQUEST_ID, true, settings);
    }

    /**
     * Last network step. It uses the same endpoint and client_id choice as the access-token
     * revocation, but the hint and the token name the refresh token. Its success clears local
     * state and closes the screen.
     */
    public void _apiRevocationRefreshToken() {
        Uri.Builder builder = new Uri.Builder ();
        builder.scheme("https")
                .authority("api.backend-service.example")
                .appendPath("connect")
                .appendPath("revocation");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("client_id",
                settings.getString("facebook_profile_access_token", "").equals("") ?
                        "mobile" : "mobile-facebook");
        params.put("token_type_hint", "refresh_token");
        params.put("token", Preferences.getRefreshToken(this));

        asyncTaskRevocationRefreshToken = APIAsyncTask.doRequest(this,
                new JsonPostRequest(builder, params, "application/x-www-form-urlencoded"),
                Object.class, this, REVOCATION_REFRESH_TOKEN_REQUEST_ID, true, settings);
    }

    /**
     * A GET to /v1/Profiles/Me with no parameters, parsed as a Profile. It is called from
     * onCreate, and again from onResume when onPause cancelled it.
     */
    public void _apiProfileMe() {
        Uri.Builder builder = new Uri.Builder ();
        builder.scheme("https")
                .authority("api.backend-service.example")
                .appendPath("v1")
                .appendPath("Profiles")
                .appendPath("Me");

        asyncTaskProfileMe = APIAsyncTask.doRequest(this, new JsonGetRequest(builder, null), Profile.class,
                this, PROFILE_ME_REQUEST_ID, true, settings);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // A profile load that onPause cut short starts again.
        if(asyncTaskProfileMe != null && asyncTaskProfileMe.isCancelled()) {
            _apiProfileMe();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();

        // Cancels every request in flight when the screen loses focus. A logout chain interrupted
        // here stops at whichever step was running; the profile load starts again in onResume.
        if(asyncTaskProfileMe != null && asyncTaskProfileMe.getStatus() != AsyncTask.Status.FINISHED) {
            // Only an unfinished profile task is cancelled, so onResume's isCancelled check
            // restarts just a load that never completed. The other tasks are cancelled whatever
            // their state.
            asyncTaskProfileMe.cancel(true);
        }

        if(asyncTaskDevices != null) {
            asyncTaskDevices.cancel(true);
        }

        if(asyncTaskRevocationAccessToken != null) {
            asyncTaskRevocationAccessToken.cancel(true);
        }

        if(asyncTaskRevocationRefreshToken != null) {
            asyncTaskRevocationRefreshToken.cancel(true);
        }

        if(asyncTaskTokens != null) {
            asyncTaskTokens.cancel(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If a revocation request is still running when the screen stops, it is cancelled and
        // stored preferences are cleared anyway. Local credentials are then gone even though the
        // server-side revocation may not complete.
        if(asyncTaskRevocationRefreshToken != null &&
                asyncTaskRevocationRefreshToken.getStatus() == AsyncTask.Status.RUNNING){
            asyncTaskRevocationRefreshToken.cancel(true);

            // Remove preferences
            Preferences.clearAllPreferences(this);
        }

        // Checked independently of the refresh-token block, so preferences are cleared once for
        // each revocation task found running.
        if(asyncTaskRevocationAccessToken != null &&
                asyncTaskRevocationAccessToken.getStatus() == AsyncTask.Status.RUNNING){
            asyncTaskRevocationAccessToken.cancel(true);

            // Remove preferences
            Preferences.clearAllPreferences(this);
        }
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        // Routes each success by request ID. The four logout IDs each start the next step, and
        // only the profile ID touches the views. An ID not listed matches no case and has no
        // effect.
        switch (requestId) {
            case TOKENS_REQUEST_ID:
                _apiDevices();
                break;
            case DEVICES_REQUEST_ID:
                _apiRevocationAccessToken();
                break;
            case REVOCATION_ACCESS_TOKEN_REQUEST_ID:
                _apiRevocationRefreshToken();
                break;
            case REVOCATION_REFRESH_TOKEN_REQUEST_ID:
                // Local preferences are cleared only here, after both server-side revocations have
                // succeeded, and before the sign-out helper runs and the screen finishes.
                Preferences.clearAllPreferences(this);

                // Facebook logout
                Utilities._facebookLogout(settings);

                openSplashActivity();
                break;
            case PROFILE_ME_REQUEST_ID:

                // The cast relies on _apiProfileMe having requested Profile.class for this ID.
                profile = (Profile) response.getResponseItem();

                // The name row is hidden only when both parts are empty. With first name Ana and
                // an empty last name, the format yields "Ana " with a trailing space.
                if(TextUtils.isEmpty(profile.getFirstName()) && TextUtils.isEmpty(profile.getLastName())){
                    tvName.setVisibility(View.GONE);
                    tvNameLabel.setVisibility(View.GONE);
                } else {
                    tvName.setVisibility(View.VISIBLE);
                    tvNameLabel.setVisibility(View.VISIBLE);
                    tvName.setText(String.format("%s %s", profile.getFirstName(), profile.getLastName()));
                }

                // The email row is shown or hidden on its own, independent of the name row.
                if(TextUtils.isEmpty(profile.getEmail())){
                    tvEmail.setVisibility(View.GONE);
                    tvEmailLabel.setVisibility(View.GONE);
                } else {
                    tvEmail.setVisibility(View.VISIBLE);
                    tvEmailLabel.setVisibility(View.VISIBLE);
                    tvEmail.setText(profile.getEmail());
                }

                tvUsername.setText(profile.getUsername());

                // Only a successful profile load swaps the spinner for llContainer.
                pbLoading.setVisibility(View.GONE);
                llContainer.setVisibility(View.VISIBLE);

                break;
        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        // Any failing request lands here, including a logout step. The chain stops because no next
        // step is started, the error text goes into tvUsername, and llContainer keeps its current
        // visibility.
        Utilities.onFailureAction(this, response);

        tvUsername.setText(getResources().getString(R.string.oops));

        pbLoading.setVisibility(View.GONE);
        tvUsername.setVisibility(View.VISIBLE);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {
        // Hands the response and preferences to the shared unauthorized handler. As with
        // onFailure, the logout chain does not continue and the screen shows the error text.
        Utilities.onUnauthorizedResponse(this, response, settings);

        tvUsername.setText(getResources().getString(R.string.oops));

        pbLoading.setVisibility(View.GONE);
        tvUsername.setVisibility(View.VISIBLE);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        // The shared forbidden handler receives no response or request ID, so every request is
        // treated alike.
        Utilities.onForbiddenAction(this);

        tvUsername.setText(getResources().getString(R.string.oops));

        pbLoading.setVisibility(View.GONE);
        tvUsername.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnectionUnvailable() {
        // This callback carries no request ID, so the same message covers the profile load and any
        // logout step.
        Utilities.getToastInternetConnectionError(this);

        tvUsername.setText(getResources().getString(R.string.no_internet_connection));

        pbLoading.setVisibility(View.GONE);
        tvUsername.setVisibility(View.VISIBLE);
    }

    public void openSplashActivity(){
        // RESULT_OK tells BuildingsActivity to restart the app at SplashActivity and close itself,
        // so neither screen is left on the back stack after logout.
        setResult(RESULT_OK);
        // setResult must come before finish so that the result code reaches the calling screen.
        finish();
    }
}
