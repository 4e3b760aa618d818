/*
 * Lets a user finish a password reset by entering a validation code and a new password twice. The
 * code checks these on the device, then sends them in one PUT request together with the email from
 * the launching intent. The click handler copies the three inputs into fields that
 * _apiValidationCode reads, so the request can only follow a click that passes every check. While
 * the request runs, a spinner replaces the button. Each callback except onSuccess brings the
 * button back, and onPause and onStop cancel the task. A success shows a message and closes the
 * screen.
 */
package com.galtaren.semplice.auth;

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

import com.galtaren.semplice.R;
import com.galtaren.semplice.api.APIAsyncTask;
import com.galtaren.semplice.api.JsonPutRequest;
import com.galtaren.semplice.api.Response;
import com.galtaren.semplice.utils.Constants;
import com.galtaren.semplice.utils.SanFranciscoProBoldButton;
import com.galtaren.semplice.utils.SanFranciscoProRegularEditText;
import com.galtaren.semplice.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

public class PasswordResetConfirmationActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    /**
     * This is the only request this class sends, so the callbacks never look at the requestId they
     * receive.
     */
    private static final int RESET_PASSWORD_CONFIRMATION_REQUEST_ID = 0;

    /**
     * Keeps the handle of the running PUT so that onPause and onStop can cancel it.
     */
    private AsyncTask asyncTaskResetPasswordConfirmation;
    private SharedPreferences settings;

    private SanFranciscoProRegularEditText etValidationCode;
    private SanFranciscoProRegularEditText etPassword;
    private SanFranciscoProRegularEditText etRepeatPassword;
    private ProgressBar pbLoading;
    private SanFranciscoProBoldButton bContinue;

    private String email;
    private String validationCode;
    private String password;
    private String repeatPassword;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password_reset_confirmation);
        this.etValidationCode = (SanFranciscoProRegularEditText) findViewById(R.id.etValidationCode);
        this.etPassword = (SanFranciscoProRegularEditText) findViewById(R.id.etPassword);
        this.etRepeatPassword = (SanFranciscoProRegularEditText) findViewById(R.id.etRepeatPassword);
        this.pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        this.bContinue = (SanFranciscoProBoldButton) findViewById(R.id.bContinue);

        this.settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The extras must be present, or this line throws; a missing "email" key leaves email
        // null, and it is then put into the body map as null.
        this.email = this.getIntent().getExtras().getString("email");

        this.bContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The values are copied into fields because _apiValidationCode takes no arguments
                // and reads them from here.
                validationCode = etValidationCode.getText().toString();
                password = etPassword.getText().toString();
                repeatPassword = etRepeatPassword.getText().toString();
                // The checks run in order (empty fields, then length, then match), so one toast
                // names the first problem. For example, if the minimum were 8, a password "abc"
                // stops at the length check even when the repeat differs.
                if (!TextUtils.isEmpty(validationCode) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(repeatPassword)) {
                    if (password.length() < Constants.MIN_PASSWORD_LENGTH) {
                        Utilities.getToastCustomError(PasswordResetConfirmationActivity.this, getResources().getString(R.string.password_too_short));
                    } else {
                        if (!password.equals(repeatPassword)) {
                            Utilities.getToastCustomError(PasswordResetConfirmationActivity.this, getResources().getString(R.string.password_matching_failed));
                        } else {
                            // The button is hidden before sending, so it cannot be tapped again
                            // while this request is pending.
                            PasswordResetConfirmationActivity.this.pbLoading.setVisibility(View.VISIBLE);
                            PasswordResetConfirmationActivity.this.bContinue.setVisibility(View.GONE);
                            _apiValidationCode();
                        }
                    }
                } else {
                    Utilities.getToastCustomError(PasswordResetConfirmationActivity.this, getResources().getString(R.string.all_fields_mandatory));
                }

            }
        });
    }

    public void _apiValidationCode() {
        Uri.Builder uriBuilder = new Uri.Builder();
        // The target path is v1/password/token on the service host; the body below carries the
        // email, the new password and the code under the key "token".
        uriBuilder.scheme("https").authority("rest.service.example").appendPath("v1")
                .appendPath("password").appendPath("token");

        Map<String, Object> bodyParams = new HashMap<>();
        bodyParams.put("email", this.email);
        bodyParams.put("password", this.password);
        bodyParams.put("token", this.validationCode);

        // Object.class is passed as the response type, and onSuccess never reads the body; only
        // the fact of success matters.
        this.asyncTaskResetPasswordConfirmation = APIAsyncTask.doRequest(this, new JsonPutRequest(uriBuilder, bodyParams), Object.class, this, RESET_PASSWORD_CONFIRMATION_REQUEST_ID, false, this.settings);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (this.asyncTaskResetPasswordConfirmation != null) {
            this.asyncTaskResetPasswordConfirmation.cancel(true);
            // The button comes back, so a change cut short here can be sent again.
            this.bContinue.setVisibility(View.VISIBLE);
            this.pbLoading.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // This is the same cancel as in onPause, but the views are left as they are; cancel(true)
        // also asks for the worker thread to be interrupted.
        if (this.asyncTaskResetPasswordConfirmation != null) {
            this.asyncTaskResetPasswordConfirmation.cancel(true);
        }
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        Utilities.getToastCustomError(PasswordResetConfirmationActivity.this, getString(R.string.password_successfully_mnodified));
        this.finish();
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        if (response != null) {
            // A 404 is shown as an invalid validation code and a 406 as a password the server
            // rejects as unsafe; any other status goes to the shared failure handler.
            if (response.getHttpStatus() == 404) {
                Utilities.createAndShowAlertDialog(this, getString(R.string.error), getString(R.string.validation_code_not_valid), getString(R.string.ok), false);
            } else if (response.getHttpStatus() == 406) {
                Utilities.createAndShowAlertDialog(this, getString(R.string.error), getString(R.string.password_not_safe), getString(R.string.ok), false);
            } else {
                Utilities.onFailureAction(this, response);
            }
        } else {
            // A null response has no status to inspect, so it goes straight to the shared handler.
            Utilities.onFailureAction(this, response);
        }
        this.bContinue.setVisibility(View.VISIBLE);
        this.pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {
        Utilities.onUnauthorizedResponse(this, response, this.settings);
        this.bContinue.setVisibility(View.VISIBLE);
        this.pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        Utilities.onForbiddenAction(this);
        this.bContinue.setVisibility(View.VISIBLE);
        this.pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionUnvailable() {
        Utilities.getToastInternetConnectionError(this);
        this.bContinue.setVisibility(View.VISIBLE);
        this.pbLoading.setVisibility(View.GONE);
    }

}
