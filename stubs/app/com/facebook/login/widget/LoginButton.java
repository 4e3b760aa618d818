// Stand-in for the Facebook SDK's login button (a sign-in service that can't be had here): a tap
// signs in the stand-in account of facebook-account.properties (on the class path, from stubs/app)
// with a fresh token and reports it to the registered callback.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Accedi con Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void signIn() {
        if (callback == null) return;
        Properties account = new Properties();
        try (InputStream in = LoginButton.class.getResourceAsStream("/facebook-account.properties")) {
            account.load(in);
        } catch (Exception e) {
            callback.onError(new FacebookException("No stand-in account: " + e));
            return;
        }
        AccessToken token = new AccessToken("fb-" + UUID.randomUUID(), account);
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }
}
