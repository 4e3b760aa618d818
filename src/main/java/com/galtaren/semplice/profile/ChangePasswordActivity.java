/*
 * Lets the user change their password. The screen shows the email, prefilled from the launching
 * Intent, plus the current, new and repeated password fields. Tapping Continue checks the fields
 * on the device, then sends a JSON PUT through APIAsyncTask with this activity as the callback.
 * While a request runs, the progress bar replaces the button. Each callback except onSuccess
 * brings the button back, and onSuccess closes the screen.
 */
package com.galtaren.semplice.profile;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galtaren.semplice.R;
import com.galtaren.semplice.api.APIAsyncTask;
import com.galtaren.semplice.api.JsonPutRequest;
import com.galtaren.semplice.api.Response;
import com.galtaren.semplice.utils.Constants;
import com.galtaren.semplice.utils.SanFranciscoProBoldButton;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularEditText;
import com.galtaren.semplice.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ChangePasswordActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    private RelativeLayout toolbarMaterial;
    private SanFranciscoProBoldTextView tvTitle;

    private SanFranciscoProRegularEditText etEmail;
    private SanFranciscoProRegularEditText etOldPassword;
    private SanFranciscoProRegularEditText etRepeatPassword;
    private SanFranciscoProRegularEditText etNewPassword;
    private SharedPreferences settings;

    private SanFranciscoProBoldButton bContinue;
    private ProgressBar pbLoading;

    private String email;
    private String oldPassword;
    private String repeatPassword;
    private String newPassword;


    /**
     * Kept so that onPause and onStop can cancel the request; it stays null until the first send
     * and is not cleared afterwards.
     */
    private AsyncTask asyncTaskChangePassword;
    /**
     * Passed to APIAsyncTask and handed back as requestId in the callbacks, which ignore it
     * because this screen sends only one kind of request.
     */
    public static final int CHANGE_PASSWORD_REQUEST_ID = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        this.toolbarMaterial = (RelativeLayout) findViewById(R.id.toolbarMaterialDefault);

        this.tvTitle = (SanFranciscoProBoldTextView) toolbarMaterial.findViewById(R.id.tvTitle);
        this.tvTitle.setText(getResources().getString(R.string.change_password));

        this.etEmail = (SanFranciscoProRegularEditText) findViewById(R.id.etEmail);
        // The launching Intent must carry extras; getExtras() returns null otherwise, and this
        // line throws.
        this.etEmail.setText(getIntent().getExtras().getString("email"));

        this.etRepeatPassword = (SanFranciscoProRegularEditText) findViewById(R.id.etRepeatPassword);
        this.etNewPassword = (SanFranciscoProRegularEditText) findViewById(R.id.etPassword);
        this.etOldPassword = (SanFranciscoProRegularEditText) findViewById(R.id.etOldPassword);

        this.bContinue = (SanFranciscoProBoldButton) findViewById(R.id.bContinue);
        this.pbLoading = (ProgressBar) findViewById(R.id.pbLoading);

        this.settings = PreferenceManager.getDefaultSharedPreferences(this);

        bContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the email is trimmed; passwords are taken as typed, so spaces count toward
                // the minimum length and the match check.
                email = etEmail.getText().toString().trim();
                oldPassword = etOldPassword.getText().toString();
                repeatPassword = etRepeatPassword.getText().toString();
                newPassword = etNewPassword.getText().toString();

                // The checks run in a fixed order and stop at the first failure: any empty field,
                // then a new password that is too short, then a mismatch. For example, with every
                // field filled and a new password that meets MIN_PASSWORD_LENGTH, a repeat that
                // differs by one character still stops at the mismatch toast.
                if (!TextUtils.isEmpty(newPassword)
                        && !TextUtils.isEmpty(email)
                        && !TextUtils.isEmpty(oldPassword)
                        && !TextUtils.isEmpty(repeatPassword)) {
                    if (newPassword.length() < Constants.MIN_PASSWORD_LENGTH) {
                        Utilities.getToastCustomError(ChangePasswordActivity.this, getResources().getString(R.string.password_too_short));
                    } else if (!newPassword.equals(repeatPassword)) {
                        Utilities.getToastCustomError(ChangePasswordActivity.this, getResources().getString(R.string.password_matching_failed));
                    } else {
                        // Hiding the button blocks a second tap while the request is in flight;
                        // the callbacks restore it.
                        pbLoading.setVisibility(View.VISIBLE);
                        bContinue.setVisibility(View.GONE);
                        _apiChangePassword();
                    }
                } else {
                    Utilities.getToastCustomError(ChangePasswordActivity.this, getResources().getString(R.string.all_fields_mandatory));
                }
            }
        });
    }

    public void _apiChangePassword() {
        Uri.Builder uriBuilder = new Uri.Builder();

        // Builds an https URI whose path is v1/password/change on the API host.
        uriBuilder.scheme("https")
                .authority("api.backend.example")
                .appendPath("v1")
                .appendPath("password")
                .appendPath("change");

        // The body carries email, oldPassword and newPassword as read at tap time; repeatPassword
        // is checked only on the device and is not sent.
        Map<String, Object> jsonValues = new HashMap<>();
        jsonValues.put("email", email);
        jsonValues.put("oldPassword", oldPassword);
        jsonValues.put("newPassword", newPassword);

        // The success body is never read, so it is parsed as plain Object; the returned task is
        // stored for cancelling.
        asyncTaskChangePassword = APIAsyncTask.doRequest(this,
                new JsonPutRequest(uriBuilder, jsonValues),
                Object.class,
                this,
                CHANGE_PASSWORD_REQUEST_ID,
                true,
                settings
        );

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (asyncTaskChangePassword != null) {
            asyncTaskChangePassword.cancel(true);
            // The button comes back, so a change cut short here can be sent again.
            bContinue.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Repeats the cancel from onPause without touching the views, since the screen is no
        // longer visible.
        if (asyncTaskChangePassword != null) {
            asyncTaskChangePassword.cancel(true);
        }
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        // Reuses the error toast helper for the success message, then finish() closes the screen,
        // so the button is not restored here.
        Utilities.getToastCustomError(this, "Password cambiata con successo!");
        finish();
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        if (response != null) {
            // A 404 is shown as a wrong email or current password, and a 406 as a new password the
            // server refuses; other statuses and a null response go to the shared handler.
            if (response.getHttpStatus() == HttpsURLConnection.HTTP_NOT_FOUND) {
                Utilities.getToastCustomError(this, "Email o password corrente errate");
            } else if (response.getHttpStatus() == HttpsURLConnection.HTTP_NOT_ACCEPTABLE) {
                Utilities.getToastCustomError(this, "La password non rispetta i canoni di sicurezza");
            } else {
                Utilities.onFailureAction(this, response);
            }
        } else {
            Utilities.onFailureAction(this, response);
        }

        // Every failure path ends by restoring the button, so the user can correct the fields and
        // send again.
        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {
        Utilities.onUnauthorizedResponse(this, response, settings);
        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        Utilities.onForbiddenAction(this);
        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionUnvailable() {
        // Shows the shared no-connection toast, then restores the form for a retry.
        Utilities.getToastInternetConnectionError(this);
        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

}
