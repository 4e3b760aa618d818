/*
 * Shows the sign-in screen and exchanges either typed credentials or a Facebook login for API
 * tokens at the connect/token endpoint. The login button checks the fields and calls _doLogin,
 * while the Facebook button's callback fetches the profile through a Graph request, stores it in
 * default shared preferences and calls _apiFacebookLogin, which reads those values back. Both
 * paths post through AuthAsyncTask with this activity as the callback. The callback methods
 * restore the login button and hide the progress bar or dialog. On success the tokens are saved
 * and the user moves to the privacy screen or the buildings list.
 */
package com.galtaren.semplice.auth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.galtaren.semplice.R;
import com.galtaren.semplice.api.JsonPostRequest;
import com.galtaren.semplice.building.BuildingsActivity;
import com.galtaren.semplice.utils.Preferences;
import com.galtaren.semplice.utils.SanFranciscoProBoldButton;
import com.galtaren.semplice.utils.SanFranciscoProLightTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularCheckBox;
import com.galtaren.semplice.utils.SanFranciscoProRegularEditText;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;
import com.galtaren.semplice.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthActivity extends AppCompatActivity implements AuthAsyncTask.Callback {

    private SanFranciscoProBoldButton bLogin;
    private LoginButton bSignInFacebook;
    private SanFranciscoProRegularCheckBox cbRememberMe;
    private SanFranciscoProRegularEditText etEmail;
    private SanFranciscoProRegularEditText etPassword;
    private LinearLayout llSignUp;
    private SanFranciscoProRegularTextView tvForgotPassword;
    private SanFranciscoProLightTextView tvEmail;
    private SanFranciscoProLightTextView tvPassword;
    private ProgressBar pbLoading;
    private CallbackManager callbackManager;
    private SharedPreferences settings;

    /**
     * Set from the token response in onSuccess; true only when the server returns the text "true"
     * in any letter case.
     */
    private Boolean privacyMustBeAccepted = false;
    private String facebookFirstName;
    private String facebookLastName;
    /**
     * These four start as empty strings, so an absent email still puts "" into preferences and the
     * request model; the first and last names start as null instead.
     */
    private String facebookProfileAccessToken = "";
    private String facebookProfileEmail = "";
    private String facebookProfileId = "";
    private String facebookProfileImage = "";
    /**
     * Filled by the login button's click handler and later passed to
     * Preferences.setAuthPreferences in onSuccess.
     */
    private String password;
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auth);

        Utilities.setStatusBarColor(this, ContextCompat.getColor(this, R.color.white));

        bLogin = (SanFranciscoProBoldButton) findViewById(R.id.bLogIn);
        bSignInFacebook = (LoginButton) findViewById(R.id.bSignInFacebook);
        cbRememberMe = (SanFranciscoProRegularCheckBox) findViewById(R.id.cbRememberMe);
        etEmail = (SanFranciscoProRegularEditText) findViewById(R.id.etEmail);
        etPassword = (SanFranciscoProRegularEditText) findViewById(R.id.etPassword);
        llSignUp = (LinearLayout) findViewById(R.id.llSignUp);
        tvForgotPassword = (SanFranciscoProRegularTextView) findViewById(R.id.tvForgotPassword);
        tvEmail = (SanFranciscoProLightTextView) findViewById(R.id.tvEmail);
        tvPassword = (SanFranciscoProLightTextView) findViewById(R.id.tvPassword);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(AuthActivity.this, PasswordResetActivity.class);
                startActivity(in);
            }
        });

        // Both fields start in the default style so that the error style from an earlier failed
        // attempt is never shown on entry.
        Utilities.restoreDefaultStyleEditTextLogin(this, etEmail, tvEmail);
        Utilities.restoreDefaultStyleEditTextLogin(this, etPassword, tvPassword);
        bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is trimmed before use, but the password is kept exactly as typed and
                // is only trimmed for the emptiness check.
                username = etEmail.getText().toString().trim();
                password = etPassword.getText().toString();

                // The default style is restored before validating, so a field marked in error on
                // the previous tap is cleared once it is filled.
                Utilities.restoreDefaultStyleEditTextLogin(AuthActivity.this, etEmail, tvEmail);
                Utilities.restoreDefaultStyleEditTextLogin(AuthActivity.this, etPassword, tvPassword);

                // A password made only of spaces, such as "   ", fails this check and is marked in
                // error, while "  pw " is sent with its spaces.
                if(!username.equals("") && !password.trim().equals("")){
                    _doLogin(username, password);
                } else {
                    // Each empty field is marked separately, so when both are empty both get the
                    // error style and one dialog is shown.
                    if(username.trim().equals("")){
                        Utilities.setErrorStyleFormControl(AuthActivity.this, etEmail, tvEmail);
                    }
                    if(password.trim().equals("")){
                        Utilities.setErrorStyleFormControl(AuthActivity.this, etPassword, tvPassword);
                    }

                    Utilities.createAndShowAlertDialog(AuthActivity.this,
                                                        getString(R.string.error),
                                                        getString(R.string.complete_login_information),
                                                        getString(R.string.ok),
                                                        false);
                }
            }
        });

        llSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(AuthActivity.this, SignUpActivity.class);
                startActivity(in);
            }
        });

        // The email read permission is needed in order to get
        // the email of the user.
        bSignInFacebook.setReadPermissions("email");
        bSignInFacebook.setTypeface(Utilities.getSanFranciscoFontBold(this));

        // This manager must receive the login activity's result through onActivityResult, or the
        // callback registered below is never called.
        callbackManager = CallbackManager.Factory.create();

        try {
            // Callback registration
            bSignInFacebook.registerCallback(callbackManager,
                                            new FacebookCallback<LoginResult>() {
                @Override
                    public void onSuccess(final LoginResult loginResult) {
                    // The access token alone does not carry profile data, so a Graph "me" request
                    // is made with the fields listed in the parameters below.
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                                new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            try {
                                // getString throws when id, first_name or last_name is missing,
                                // and the catch below then reports onFailure; email is read only
                                // when present because the user may not grant it.
                                facebookProfileAccessToken = loginResult.getAccessToken().getToken();
                                facebookProfileId = object.getString("id");
                                facebookFirstName = object.getString("first_name");
                                facebookLastName = object.getString("last_name");

                                if(object.has("email")){
                                    facebookProfileEmail = object.getString("email");
                                }

                                // Write shared preferences.
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("facebook_profile_access_token", facebookProfileAccessToken);
                                editor.putString("facebook_profile_id", facebookProfileId);
                                editor.putString("facebook_profile_email", facebookProfileEmail);
                                // The Facebook email is also stored as the username, so a profile
                                // without an email stores "" here.
                                editor.putString("username", facebookProfileEmail);
                                // The profile picture link is built from the Facebook id rather
                                // than taken from the Graph response.
                                editor.putString("facebook_profile_image_url", String.format("https://graph.facebook.com/%1$s/picture?type=large", facebookProfileId));
                                editor.putString("facebook_profile_first_name", facebookFirstName);
                                editor.putString("facebook_profile_last_name", facebookLastName);
                                // _apiFacebookLogin reads these values back from settings, so they
                                // must be written before it is called.
                                editor.commit();

                                _apiFacebookLogin();
                            } catch (Exception e){
                                // Unknown error while trying to get data from facebook
                                onFailure();
                            }
                        }
                    });

                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,email,first_name,last_name");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException exception) {
                }
            });
        } catch (Exception e){
        }

    }

    /**
     * Posts a password grant for the "mobile" client; the spinner shown here replaces the login
     * button until one of the callbacks puts the button back.
     */
    public void _doLogin(String username, String password){
        // Starting the progress bar.
        pbLoading.setVisibility(View.VISIBLE);
        bLogin.setVisibility(View.INVISIBLE);

        Uri.Builder builder = new Uri.Builder();

        builder.scheme("https")
                .authority("api.app.example")
                .appendPath("connect")
                .appendPath("token");

        Map<String, Object> model = new HashMap<>();
        model.put("username", username);
        model.put("password", password);
        model.put("grant_type", "password");
        model.put("client_id", "mobile");
        model.put("language", Utilities.getDeviceLanguage());
        model.put("timezone", Utilities.getTimeZone());

        // The body is sent form-encoded, and this activity receives the result through the
        // AuthAsyncTask.Callback methods.
        AuthAsyncTask.doRequest(AuthActivity.this, new JsonPostRequest(builder, model, "application/x-www-form-urlencoded"), this);
    }

    /**
     * Posts a facebook grant for the "mobile-facebook" client, taking every profile value from
     * settings, where the Graph callback has just stored them, and shows a progress dialog instead
     * of the spinner.
     */
    public void _apiFacebookLogin(){
        Uri.Builder builder = new Uri.Builder();

        builder.scheme("https")
                .authority("api.app.example")
                .appendPath("connect")
                .appendPath("token");

        Map<String, Object> model = new HashMap<>();
        model.put("username", settings.getString("facebook_profile_email", ""));
        model.put("grant_type", "facebook");
        model.put("client_id", "mobile-facebook");
        model.put("access_token", settings.getString("facebook_profile_access_token", ""));
        model.put("name", settings.getString("facebook_profile_first_name", ""));
        model.put("surname", settings.getString("facebook_profile_last_name", ""));
        model.put("language", Utilities.getDeviceLanguage());
        model.put("timezone", Utilities.getTimeZone());

        Utilities.showProgressDialog(AuthActivity.this);
        AuthAsyncTask.doRequest(AuthActivity.this, new JsonPostRequest(builder, model, "application/x-www-form-urlencoded"), AuthActivity.this);
    }

    @Override
    public void onSuccess(AuthResponse authResponse) {
        // Hiding the progress bar.
        pbLoading.setVisibility(View.GONE);
        bLogin.setVisibility(View.VISIBLE);
        Utilities.dismissProgressDialog(this);

        // Resetting the privacy acceptance flag.
        Preferences.setProfilePrivacyAccepted(this, false);

        // Writing all auth tokens.
        Preferences.setAuthPreferences(this,
                authResponse.getAccessToken(),
                authResponse.getRefreshToken(),
                authResponse.getTokenType(),
                username,
                password);

        // Verifying if the user is required to accept one more time the privacy conditions.
        privacyMustBeAccepted = authResponse.getPrivacyMustAccepted() != null ? authResponse.getPrivacyMustAccepted().toLowerCase().equals("true") : false;
        if(privacyMustBeAccepted){
            Bundle bundle = new Bundle();
            // isFacebookLogin is false here even when the request came from the Facebook path,
            // since this branch does not check which path made it.
            bundle.putBoolean("isFacebookLogin", false);

            Intent in = new Intent(AuthActivity.this, PrivacyActivity.class);
            in.putExtras(bundle);
            finish();
            startActivity(in);
        } else {
            Preferences.setProfilePrivacyAccepted(AuthActivity.this, true);
            Intent in = new Intent(AuthActivity.this, BuildingsActivity.class);
            startActivity(in);
            finish();
        }
    }

    @Override
    public void onUnauthorized(AuthResponse authResponse) {
        // Only a 400 response whose error description is exactly "privacy not accepted" takes the
        // privacy route; any other 400 or 401 shows the wrong user or password dialog.
        if(authResponse != null &&
            authResponse.getHttpStatus() == 400 &&
            authResponse.getAuthError() != null &&
            authResponse.getAuthError().getDescription().equals("privacy not accepted")){
            // If it is the first user login with facebook, saved information should be removed.
            Utilities._facebookLogout(settings);

            // Privacy conditions must be accepted in order to finish the login process.
            Bundle bundle = new Bundle();
            // The privacy screen gets the Facebook profile held in this activity's fields, with an
            // empty password, because the stored copies were just removed by the logout call
            // above.
            bundle.putString("username", facebookProfileEmail);
            bundle.putString("password", "");
            bundle.putString("firstName", facebookFirstName);
            bundle.putString("lastName", facebookLastName);
            bundle.putString("facebook_profile_access_token", facebookProfileAccessToken);
            bundle.putString("facebook_profile_id", facebookProfileId);
            bundle.putBoolean("isFacebookLogin", true);

            Intent in = new Intent(AuthActivity.this, PrivacyActivity.class);
            in.putExtras(bundle);
            startActivity(in);
            finish();
        } else {
            // Hiding the progress bar.
            pbLoading.setVisibility(View.GONE);

            Utilities.createAndShowAlertDialog(AuthActivity.this, "", getString(R.string.wrong_user_or_pass), getString(R.string.ok), false);
        }

        // Make sure facebook account is logout because it should not be authenticated.
        Utilities._facebookLogout(settings);

        // Hiding the progress bar.
        pbLoading.setVisibility(View.GONE);
        bLogin.setVisibility(View.VISIBLE);
        Utilities.dismissProgressDialog(this);
    }

    @Override
    public void onFailure() {
        // Reached for a null result, a 500 or any status not routed elsewhere, and also when
        // reading the Graph profile throws.
        Utilities.getToastCustomError(AuthActivity.this, getString(R.string.oops));

        // Hiding the progress bar.
        pbLoading.setVisibility(View.GONE);
        bLogin.setVisibility(View.VISIBLE);
        Utilities.dismissProgressDialog(this);
    }

    @Override
    public void onConnectionUnvailable() {
        // Hiding the progress bar.
        pbLoading.setVisibility(View.GONE);
        bLogin.setVisibility(View.VISIBLE);
        Utilities.dismissProgressDialog(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the Facebook login result to the callback manager, which then calls the callback
        // registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
