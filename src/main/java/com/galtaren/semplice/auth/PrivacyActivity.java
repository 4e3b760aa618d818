/*
 * Shows the terms screen after sign-up data has been collected; once the first checkbox is ticked,
 * it either creates the profile or runs a token login chain. The launching intent's extras supply
 * the username, password, names and the isFacebookLogin flag. The plain path posts the profile
 * with both consent flags and, on success, moves to SignUpConfirmationActivity. The other path
 * posts to connect/token through AuthAsyncTask; its success stores the tokens and then chains
 * devices, tokens and Profiles/Me, each started from the onSuccess of the step before. The chain
 * ends on BuildingsActivity in a fresh task, and every failure callback brings the agree button
 * back and hides the spinner.
 */
package com.galtaren.semplice.auth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;
import com.galtaren.semplice.R;
import com.galtaren.semplice.api.APIAsyncTask;
import com.galtaren.semplice.api.JsonGetRequest;
import com.galtaren.semplice.api.JsonPostRequest;
import com.galtaren.semplice.api.Response;
import com.galtaren.semplice.building.BuildingsActivity;
import com.galtaren.semplice.building.Profile;
import com.galtaren.semplice.utils.Preferences;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;
import com.galtaren.semplice.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

public class PrivacyActivity extends AppCompatActivity implements AuthAsyncTask.Callback, APIAsyncTask.Callback {

    /**
     * The request ids let the shared onSuccess tell which of the four API calls finished; the
     * failure callbacks ignore them.
     */
    private static final int PROFILE_POST_REQUEST_ID = 0;
    private static final int PROFILE_ME_REQUEST_ID = 1;
    private static final int DEVICES_REQUEST_ID = 2;
    private static final int TOKENS_REQUEST_ID = 3;

    /**
     * There is one handle per API request, so onPause can cancel whichever one is in flight.
     */
    private AsyncTask asyncTaskPrivacy;
    private AsyncTask asyncTaskProfileMe;
    private AsyncTask asyncTaskDevices;
    private AsyncTask asyncTaskTokens;
    private SharedPreferences settings;

    private SanFranciscoProBoldTextView bAgreeTermsAndConditions;
    private CheckBox cAgreeStepA;
    private CheckBox cAgreeStepB;
    private ImageView ivClose;
    private ProgressBar pbLoading;
    private NestedScrollView nsvPrivacyContent;
    private SanFranciscoProRegularTextView tvFirstLoginFirstContent;
    private SanFranciscoProRegularTextView tvFirstLoginSecondContent;
    private RelativeLayout rlAgreePrivacyButton;
    private RelativeLayout rlPopupDialog;

    private String username;
    private String password;
    private String firstName;
    private String lastName;
    private String profileType = "";
    private String deviceId;
    private String deviceToken;
    private String birthdate;

    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_first_login);

        this.settings = PreferenceManager.getDefaultSharedPreferences(this);

        // The device id comes from the platform's secure settings and the push token from
        // OneSignal's subscription state. Both are saved to Preferences and later sent by
        // _apiDevices and _apiTokens.
        OSPermissionSubscriptionState permissionSubscriptionStatus = OneSignal.getPermissionSubscriptionState();
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceToken = permissionSubscriptionStatus.getSubscriptionStatus().getUserId();

        Preferences.setDeviceId(this, deviceId);
        Preferences.setDeviceToken(this, deviceToken);

        // The extras must be present; a launch without them fails at the getString calls below.
        this.bundle = this.getIntent().getExtras();

        this.bAgreeTermsAndConditions = (SanFranciscoProBoldTextView) this.findViewById(R.id.bAgreeTermsAndConditions);
        this.cAgreeStepA = (CheckBox) this.findViewById(R.id.cAgreeStepA);
        this.cAgreeStepB = (CheckBox) this.findViewById(R.id.cAgreeStepB);
        this.ivClose = (ImageView) this.findViewById(R.id.ivClose);
        this.nsvPrivacyContent = (NestedScrollView) this.findViewById(R.id.nsvPrivacyContent);
        this.pbLoading = (ProgressBar) this.findViewById(R.id.pbLoading);
        this.rlAgreePrivacyButton = (RelativeLayout) this.findViewById(R.id.rlAgreePrivacyButton);
        this.tvFirstLoginFirstContent = (SanFranciscoProRegularTextView) this.findViewById(R.id.tvFirstLoginFirstContent);
        this.tvFirstLoginSecondContent = (SanFranciscoProRegularTextView) this.findViewById(R.id.tvFirstLoginSecondContent);

        this.cAgreeStepA.setTypeface(Utilities.getSanFranciscoFontRegular(this));
        this.cAgreeStepB.setTypeface(Utilities.getSanFranciscoFontRegular(this));

        this.username = this.bundle.getString("username");
        this.password = this.bundle.getString("password");
        this.firstName = this.bundle.getString("firstName");
        this.lastName = this.bundle.getString("lastName");

        this.bAgreeTermsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first checkbox is required; the second is sent as the marketing flag
                // and never blocks the tap.
                if (cAgreeStepA.isChecked()) {
                    if (bundle.getBoolean("isFacebookLogin")) {
                        _apiFacebookLogin();
                    } else {
                        _apiPrivacy();
                    }
                } else {
                    Utilities.createAndShowAlertDialog(PrivacyActivity.this, getString(R.string.error), getString(R.string.need_agree_terms_and_conditions), getString(R.string.ok), false);
                    // After the dialog, the button is repainted in the inactive colour.
                    bAgreeTermsAndConditions.setBackgroundColor(ContextCompat.getColor(PrivacyActivity.this, R.color.silver_chalice));
                    bAgreeTermsAndConditions.setTextColor(ContextCompat.getColor(PrivacyActivity.this, R.color.white));
                }
            }
        });

        // Ticking the first box paints the button active and unticking paints it inactive; the
        // scroll listener below repaints it again on each scroll event.
        this.cAgreeStepA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    bAgreeTermsAndConditions.setBackgroundColor(ContextCompat.getColor(PrivacyActivity.this, R.color.forest_green));
                } else {
                    bAgreeTermsAndConditions.setBackgroundColor(ContextCompat.getColor(PrivacyActivity.this, R.color.silver_chalice));
                }
            }
        });
        this.nsvPrivacyContent.getViewTreeObserver()
                .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // diff is the distance in pixels between the bottom of the content and the
                        // bottom of the visible area. For example, a content bottom of 2000 with
                        // padding 0, a view height of 800 and a scroll of 1160 gives 40, which is
                        // under 50, so with the box ticked the button turns active. Scrolling back
                        // up greys it again even while the box stays ticked.
                        if (nsvPrivacyContent != null) {
                            // Grab the last child placed in the NestedScrollView.
                            View view = nsvPrivacyContent.getChildAt(nsvPrivacyContent.getChildCount() - 1);

                            // Calculate the scroll difference.
                            int diff = (view.getBottom() + nsvPrivacyContent.getPaddingBottom()) - (nsvPrivacyContent.getHeight() + nsvPrivacyContent.getScrollY());

                            if (diff < 50 && cAgreeStepA.isChecked()) { // near the bottom and terms accepted
                                bAgreeTermsAndConditions.setBackgroundColor(ContextCompat.getColor(PrivacyActivity.this, R.color.forest_green));
                            } else {
                                bAgreeTermsAndConditions.setBackgroundColor(ContextCompat.getColor(PrivacyActivity.this, R.color.silver_chalice));
                            }
                        }
                    }
                });

        this.ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyActivity.this.finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Any step still running is cancelled when the screen pauses. Nothing in this class
        // restarts it, so the agree button comes back for the user to tap again.
        if (this.asyncTaskPrivacy != null) {
            this.asyncTaskPrivacy.cancel(true);
        }
        if (this.asyncTaskProfileMe != null) {
            this.asyncTaskProfileMe.cancel(true);
        }
        if (this.asyncTaskDevices != null) {
            this.asyncTaskDevices.cancel(true);
        }
        if (this.asyncTaskTokens != null) {
            this.asyncTaskTokens.cancel(true);
        }
        this.rlAgreePrivacyButton.setVisibility(View.VISIBLE);
        this.pbLoading.setVisibility(View.GONE);
    }

    private void _apiPrivacy() {
        // The button row becomes INVISIBLE, so it keeps its space in the layout but cannot be
        // tapped while the post runs.
        this.pbLoading.setVisibility(View.VISIBLE);
        this.rlAgreePrivacyButton.setVisibility(View.INVISIBLE);
        Uri.Builder uriBuilder = new Uri.Builder();

        uriBuilder.scheme("https").authority("rest.service.example").appendPath("v1")
                .appendPath("Profiles");

        Map<String, Object> bodyParams = new HashMap<>();
        bodyParams.put("firstName", this.firstName);
        bodyParams.put("lastName", this.lastName);
        bodyParams.put("username", this.username);
        bodyParams.put("password", this.password);
        // Both checkbox states are sent as booleans; privacy is always true here, because the
        // click handler only calls this method when the first box is checked.
        bodyParams.put("privacy", this.cAgreeStepA.isChecked());
        bodyParams.put("marketing", this.cAgreeStepB.isChecked());

        this.asyncTaskPrivacy = APIAsyncTask.doRequest(this, new JsonPostRequest(uriBuilder, bodyParams), Object.class, this, PROFILE_POST_REQUEST_ID, false, settings);
    }

    public void _apiProfileMe() {
        Uri.Builder uriBuilder = new Uri.Builder();

        uriBuilder.scheme("https").authority("rest.service.example").appendPath("v1")
                .appendPath("Profiles").appendPath("Me");

        // This is a GET with no body, typed as Profile; onSuccess does not read the result, and
        // success alone moves on to BuildingsActivity.
        this.asyncTaskProfileMe = APIAsyncTask.doRequest(this, new JsonGetRequest(uriBuilder, null), Profile.class, this, PROFILE_ME_REQUEST_ID, true, this.settings);
    }

    public void _apiFacebookLogin() {
        this.pbLoading.setVisibility(View.VISIBLE);
        this.rlAgreePrivacyButton.setVisibility(View.INVISIBLE);
        Uri.Builder uriBuilder = new Uri.Builder();

        uriBuilder.scheme("https").authority("rest.service.example")
                .appendPath("connect").appendPath("token");

        Map<String, Object> bodyParams = new HashMap<>();
        bodyParams.put("username", username);
        bodyParams.put("grant_type", "facebook");
        bodyParams.put("client_id", "mobile-facebook");
        // A missing access-token extra falls back to an empty string rather than null.
        bodyParams.put("access_token", bundle.getString("facebook_profile_access_token", ""));
        bodyParams.put("name", firstName);
        bodyParams.put("surname", lastName);
        bodyParams.put("language", Utilities.getDeviceLanguage());
        bodyParams.put("timezone", Utilities.getTimeZone());
        bodyParams.put("privacy", cAgreeStepA.isChecked());
        bodyParams.put("marketing", cAgreeStepB.isChecked());

        // This passes a form-encoded content type, and the answer comes through the AuthAsyncTask
        // callbacks onSuccess(AuthResponse), onUnauthorized(AuthResponse) and onFailure() rather
        // than the request-id ones.
        AuthAsyncTask.doRequest(this, new JsonPostRequest(uriBuilder, bodyParams, "application/x-www-form-urlencoded"), this);
    }

    public void _apiDevices() {
        Uri.Builder uriBuilder = new Uri.Builder();

        uriBuilder.scheme("https").authority("rest.service.example").appendPath("v1")
                .appendPath("Profiles").appendPath("Me").appendPath("devices");

        Map<String, Object> bodyParams = new HashMap<>();
        // Posting the device id is the first step after login; its success triggers _apiTokens.
        bodyParams.put("deviceID", deviceId);

        this.asyncTaskDevices = APIAsyncTask.doRequest(this, new JsonPostRequest(uriBuilder, bodyParams), Object.class, this, DEVICES_REQUEST_ID, true, settings);
    }

    public void _apiTokens() {
        Uri.Builder uriBuilder = new Uri.Builder();

        uriBuilder.scheme("https").authority("rest.service.example").appendPath("v1")
                .appendPath("Profiles").appendPath("Me").appendPath("tokens");

        Map<String, Object> bodyParams = new HashMap<>();
        bodyParams.put("deviceToken", deviceToken);

        this.asyncTaskTokens = APIAsyncTask.doRequest(this, new JsonPostRequest(uriBuilder, bodyParams), Object.class, this, TOKENS_REQUEST_ID, true, settings);
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        switch (requestId) {
            case PROFILE_POST_REQUEST_ID:
                // The plain sign-up path ends here: it loads no profile and registers no device.
                this.startActivity(new Intent(this, SignUpConfirmationActivity.class));
                this.finish();
                break;

            case PROFILE_ME_REQUEST_ID:
                Intent buildingsIntent = new Intent(PrivacyActivity.this, BuildingsActivity.class);
                // NEW_TASK together with CLEAR_TASK removes the activities in the current task, so
                // pressing back from the buildings list does not return to these login screens.
                buildingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                this.finish();
                this.startActivity(buildingsIntent);
                break;

            // The order is devices, then tokens, then Profiles/Me, and each step starts only after
            // the previous one succeeds. Any failure stops the chain and shows the button again.
            case DEVICES_REQUEST_ID:
                _apiTokens();
                break;

            case TOKENS_REQUEST_ID:
                _apiProfileMe();
                break;
            default:
                break;
        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        Utilities.onFailureAction(this, response);
        this.rlAgreePrivacyButton.setVisibility(View.VISIBLE);
        this.pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {
        Utilities.onUnauthorizedResponse(this, response, settings);
        this.rlAgreePrivacyButton.setVisibility(View.VISIBLE);
        this.pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        Utilities.onForbiddenAction(this);
        this.rlAgreePrivacyButton.setVisibility(View.VISIBLE);
        this.pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(AuthResponse authResponse) {
        // The tokens, username and password are saved to Preferences before the device chain
        // starts; from then on the chain runs with no further input.
        Preferences.setAuthPreferences(this, authResponse.getAccessToken(), authResponse.getRefreshToken(),
                authResponse.getTokenType(), this.username, this.password);
        _apiDevices();
    }

    @Override
    public void onUnauthorized(AuthResponse authResponse) {
        // Both auth failures pass null as the response, so the shared handler gets no status to
        // inspect; the authResponse argument is not used.
        Utilities.onFailureAction(PrivacyActivity.this, null);
        this.rlAgreePrivacyButton.setVisibility(View.VISIBLE);
        this.pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onFailure() {
        Utilities.onFailureAction(PrivacyActivity.this, null);
        this.rlAgreePrivacyButton.setVisibility(View.VISIBLE);
        this.pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionUnvailable() {
        // This handler serves both callback interfaces, so a lost connection during login or any
        // API step shows the toast and restores the button.
        Utilities.getToastInternetConnectionError(this);
        this.rlAgreePrivacyButton.setVisibility(View.VISIBLE);
        this.pbLoading.setVisibility(View.GONE);
    }

}
