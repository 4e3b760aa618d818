/*
 * Shows the sign-up confirmation layout, and its single button restarts the app's task at
 * AuthActivity.
 */
package com.galtaren.semplice.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.galtaren.semplice.R;

/**
 * Says that the account was created and leads back to sign-in.
 */
public class SignUpConfirmationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_confirmation);

        findViewById(R.id.bBackToLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignUpConfirmationActivity.this, AuthActivity.class);
                // NEW_TASK with CLEAR_TASK empties the task before AuthActivity starts, so Back
                // from sign-in can't return to this screen or to any screen opened before it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
