/*
 * Collects a new user's name, surname, email and password, checks them on the device, and passes
 * them on to PrivacyActivity as intent extras instead of sending them anywhere itself. The button
 * listener runs the checks in a fixed order and shows one error toast at a time, and it calls
 * _apiSignUp only for input that passes every check; _apiSignUp then closes this screen. The
 * APIAsyncTask.Callback methods either show an error or move to SignUpConfirmationActivity, and
 * the error ones put the button back in place of the spinner.
 */
package com.galtaren.semplice.auth;

import android.content.Intent;
import android.content.SharedPreferences;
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
import com.galtaren.semplice.api.Response;
import com.galtaren.semplice.utils.Constants;
import com.galtaren.semplice.utils.SanFranciscoProBoldButton;
import com.galtaren.semplice.utils.SanFranciscoProRegularEditText;
import com.galtaren.semplice.utils.Utilities;

public class SignUpActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    /**
     * Request id for the callbacks below, none of which reads reqId.
     */
    private static final int PROFILES_POST_REQUEST_ID = 0;

    private AsyncTask asyncTaskProfiles;

    private SanFranciscoProRegularEditText etName, etSurname, etEmail, etPassword, etRepeatPassword;
    private SanFranciscoProBoldButton bContinueRegtistration;

    private ProgressBar pbLoading;

    private SharedPreferences settings;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up);

        etName = (SanFranciscoProRegularEditText) findViewById(R.id.etName);
        etSurname = (SanFranciscoProRegularEditText) findViewById(R.id.etSurname);
        etEmail = (SanFranciscoProRegularEditText) findViewById(R.id.etEmail);
        etPassword = (SanFranciscoProRegularEditText) findViewById(R.id.etPassword);
        etRepeatPassword = (SanFranciscoProRegularEditText) findViewById(R.id.etRepeatPassword);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        settings = PreferenceManager.getDefaultSharedPreferences(SignUpActivity.this);

        bContinueRegtistration = (SanFranciscoProBoldButton) findViewById(R.id.bContinueRegistration);
        bContinueRegtistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Name, surname and email are trimmed, so a field holding only spaces counts as
                // empty below; the passwords are kept as typed, so leading or trailing spaces are
                // part of them and must match exactly.
                String name = etName.getText().toString().trim();
                String surname = etSurname.getText().toString().trim();
                String email = etEmail.getText().toString().trim();
                String password = etPassword.getText().toString();
                String repeatPassword = etRepeatPassword.getText().toString();

                // Any empty field takes precedence over every other check and gives the all-fields
                // toast.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(surname) &&
                        !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password) &&
                        !TextUtils.isEmpty(repeatPassword)) {

                    // The checks are chained with else-if, so only the first failure is reported:
                    // a password that is both too short and different from the repeat shows only
                    // the too-short message. A password exactly MIN_PASSWORD_LENGTH characters
                    // long passes.
                    if (password.length() < Constants.MIN_PASSWORD_LENGTH) {
                        Utilities.getToastCustomError(SignUpActivity.this, getResources().getString(R.string.password_too_short));
                    } else if (!password.equals(repeatPassword)) {
                        Utilities.getToastCustomError(SignUpActivity.this, getResources().getString(R.string.password_matching_failed));
                    } else if (!Utilities.isValidEmail(email)) {
                        Utilities.getToastCustomError(SignUpActivity.this, getResources().getString(R.string.email_mandatory));
                    } else {
                        // Swapping the button for the spinner keeps a second tap from starting the
                        // hand-off twice; the error callbacks swap them back.
                        bContinueRegtistration.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.VISIBLE);
                        _apiSignUp(name, surname, email, password);
                    }

                } else {
                    Utilities.getToastCustomError(SignUpActivity.this, getResources().getString(R.string.all_fields_mandatory));
                }

            }
        });
    }

    public void _apiSignUp(String name, String surname, String email, String password) {
        Bundle bundle = new Bundle();
        // The email travels under the "username" key, and isFacebookLogin is fixed to false on
        // this path.
        bundle.putString("username", email);
        bundle.putString("password", password);
        bundle.putString("firstName", name);
        bundle.putString("lastName", surname);
        bundle.putBoolean("isFacebookLogin", false);

        Intent intent = new Intent(SignUpActivity.this, PrivacyActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        // finish() takes this form off the back stack, so Back from PrivacyActivity does not
        // return to it.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // cancel(true) allows the running thread to be interrupted; the null check covers a task
        // that was never started.
        if (asyncTaskProfiles != null) {
            asyncTaskProfiles.cancel(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Repeats the cancel from onPause; cancelling an AsyncTask that is already cancelled has
        // no further effect.
        if (asyncTaskProfiles != null) {
            asyncTaskProfiles.cancel(true);
        }
    }

    @Override
    public <T> void onSuccess(Response<T> response, int reqId) {
        // Every success path opens SignUpConfirmationActivity and closes this screen; the null
        // check keeps a null response from reaching getHttpStatus.
        Intent intent = new Intent(SignUpActivity.this, SignUpConfirmationActivity.class);

        if (response != null && response.getHttpStatus() == 406) {
            Utilities.getToastCustomError(SignUpActivity.this, "Password non valida");
        }

        startActivity(intent);
        finish();
    }

    @Override
    public <T> void onFailure(Response<T> response, int reqId) {
        // Each error callback hands off to a shared Utilities handler, then restores the button
        // and hides the spinner so the form can be corrected and sent again.
        Utilities.onFailureAction(SignUpActivity.this, response);
        bContinueRegtistration.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int reqId) {
        // settings is the default SharedPreferences opened in onCreate, passed on to the shared
        // handler.
        Utilities.onUnauthorizedResponse(SignUpActivity.this, response, settings);
        bContinueRegtistration.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int reqId) {
        Utilities.onForbiddenAction(this);
        bContinueRegtistration.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionUnvailable() {
        Utilities.getToastInternetConnectionError(SignUpActivity.this);
        bContinueRegtistration.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }
}
