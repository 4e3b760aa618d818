/*
 * Asks the API to send a password reset for a typed email address and moves to a confirmation
 * screen when the request succeeds. The continue button checks the address, swaps itself for a
 * spinner and starts the request through APIAsyncTask, keeping the returned task so onPause and
 * onStop can cancel it. Every callback except onSuccess brings the button back, and onSuccess
 * passes the email on to PasswordResetConfirmationActivity and closes this screen.
 */
package com.galtaren.semplice.auth;

import android.content.Intent;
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
import com.galtaren.semplice.api.JsonPostRequest;
import com.galtaren.semplice.api.Response;
import com.galtaren.semplice.utils.SanFranciscoProBoldButton;
import com.galtaren.semplice.utils.SanFranciscoProRegularEditText;
import com.galtaren.semplice.utils.Utilities;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class PasswordResetActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    /**
     * Stays null until the first reset request, so the pause and stop handlers do nothing before
     * then.
     */
    private AsyncTask asyncTaskResetPassword;
    private SanFranciscoProBoldButton bContinue;
    private SanFranciscoProRegularEditText etEmail;
    private ProgressBar pbLoading;
    private SharedPreferences settings;

    /**
     * Passed with the request and handed back in each callback; with a single request here the
     * callbacks do not look at it.
     */
    private static final int RESET_PASSWORD_REQUEST_ID = 0;

    /**
     * Kept in a field because onSuccess forwards it to the confirmation screen after the request
     * ends.
     */
    private String email;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password_reset);

        etEmail = (SanFranciscoProRegularEditText) findViewById(R.id.etEmail);
        bContinue = (SanFranciscoProBoldButton) findViewById(R.id.bContinue);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        bContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email = etEmail.getText().toString().trim();

                // An empty or malformed address shows a toast and sends nothing; the spinner
                // replaces the button only when a request is started.
                if(!TextUtils.isEmpty(email) && Utilities.isValidEmail(email)){
                    pbLoading.setVisibility(View.VISIBLE);
                    bContinue.setVisibility(View.GONE);

                    _apiResetPassword(email);
                } else {
                    Utilities.getToastCustomError(PasswordResetActivity.this, getResources().getString(R.string.email_mandatory));
                }
            }
        });
    }

    /**
     * Posts the address as the only field in the body to the v1/password/reset endpoint.
     */
    public void _apiResetPassword(String email) {
        Uri.Builder builder = new Uri.Builder();

        builder.scheme("https")
                .authority("api.app.example")
                .appendPath("v1")
                .appendPath("password")
                .appendPath("reset");

        Map<String, Object> model = new HashMap<>();
        model.put("email", email);

        asyncTaskResetPassword = APIAsyncTask.doRequest(this,
                                    new JsonPostRequest(builder, model),
                                    Object.class,
                                    this,
                                    RESET_PASSWORD_REQUEST_ID,
                                    false,
                                    settings);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(asyncTaskResetPassword != null) {
            asyncTaskResetPassword.cancel(true);
            // The button comes back, so a reset cut short here can be asked again.
            bContinue.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels again on stop, which also covers a task still pending when the activity leaves
        // the screen.
        if(asyncTaskResetPassword != null) {
            asyncTaskResetPassword.cancel(true);
        }
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        // The checked email travels in the extras so the confirmation screen can show it, and this
        // screen finishes so Back does not return to the form.
        Intent in = new Intent(PasswordResetActivity.this, PasswordResetConfirmationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("email", email);
        in.putExtras(bundle);
        startActivity(in);
        finish();
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        // Only a 404 gets the email not found message; a null response or any other status gets
        // the generic error toast.
        if(response != null && response.getHttpStatus() == HttpURLConnection.HTTP_NOT_FOUND){
            Utilities.getToastCustomError(PasswordResetActivity.this, getResources().getString(R.string.email_not_found));
        } else {
            Utilities.getToastGenericError(PasswordResetActivity.this);
        }
        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {
        // Handling of the 401 is left to Utilities, which receives the response and the stored
        // settings; the button is restored afterwards.
        Utilities.onUnauthorizedResponse(PasswordResetActivity.this, response, settings);
        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        Utilities.onForbiddenAction(PasswordResetActivity.this);
        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionUnvailable() {
        // Unlike the login screen, this one shows a toast when there is no connection before
        // restoring the button.
        Utilities.getToastInternetConnectionError(PasswordResetActivity.this);
        bContinue.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }
}
