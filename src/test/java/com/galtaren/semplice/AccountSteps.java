package com.galtaren.semplice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.Backend;
import device.Phone;

/** Shared steps of the account tests: a fresh phone and back end, signing in, stored values. */
public final class AccountSteps {

    private AccountSteps() {}

    /** A fresh back end and phone, the app launched and past the splash, on the Auth screen. */
    public static Phone atAuth() {
        Backend.reset();
        Phone phone = new Phone();
        phone.boot();
        phone.launch();
        phone.step("wait 2100");
        assertEquals("AuthActivity", screenName(phone));
        return phone;
    }

    /** atAuth, then a password sign-in that lands on Buildings. */
    public static Phone signedIn(String email, String password) {
        Phone phone = atAuth();
        phone.step("type etEmail " + email);
        phone.step("type etPassword " + password);
        phone.step("tap bLogIn");
        assertEquals("BuildingsActivity", screenName(phone));
        return phone;
    }

    /** The phone's network on or off (Phone.boot turns it on). */
    public static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    public static String screenName(Phone phone) {
        return phone.activity() == null ? null : phone.activity().getClass().getSimpleName();
    }

    /** A value the app keeps in its default preferences (tokens, Facebook profile). */
    public static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    /** The status the back end's stand-in answers to a call made outside the app. */
    public static int status(String method, String path, String bearer, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.service.example/" + path).openConnection();
        c.setRequestMethod(method);
        if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }
}
