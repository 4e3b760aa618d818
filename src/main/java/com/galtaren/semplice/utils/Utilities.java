/*
 * Static helpers used across screens, with no instance state except one tracked ProgressDialog,
 * which the show and dismiss calls hand back and forth even between activities. Failed API calls
 * go through onUnauthorizedResponse: a 401 ends the session, and anything else falls to
 * onFailureAction, which toasts the server's message or a generic one. Ending the session logs out
 * of Facebook, clears its stored profile keys and the auth preferences, and restarts the task at
 * AuthActivity. getGenericResult and deserializeStream read blocking HttpURLConnection bodies, so
 * they belong off the main thread.
 */
package com.galtaren.semplice.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.galtaren.semplice.R;
import com.galtaren.semplice.api.Response;
import com.galtaren.semplice.auth.AuthActivity;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the screens: dialogs, toasts, fonts, form styles, network and the common
 * handling of failed API calls.
 */
public class Utilities {

    /**
     * The one dialog showProgressDialog opens and dismissProgressDialog closes. It keeps the
     * Context of the screen that opened it until it is dismissed.
     */
    private static ProgressDialog progressDialog;

    public static void createAndShowAlertDialog(Context context, String title, String message, String button, boolean cancelable) {
        // Uses the app's alert theme. A null or empty title is left out, so the dialog shows only
        // the message.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SempliceAlertDialog);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The single button only closes the dialog.
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static void showProgressDialog(Context context) {
        // Closes any dialog still open first, so a second show can't leave an earlier dialog on
        // screen with nothing tracking it.
        dismissProgressDialog(context);
        // Indeterminate and not cancelable, so Back can't close it and every path that shows it
        // must call dismissProgressDialog.
        progressDialog = ProgressDialog.show(context, null, null, true, false);
    }

    public static void dismissProgressDialog(Context context) {
        // isShowing avoids dismissing a dialog that is already closed, and the field is cleared
        // either way.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public static void getToastCustomError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void getToastGenericError(Context context) {
        getToastCustomError(context, context.getString(R.string.oops));
    }

    public static void getToastInternetConnectionError(Context context) {
        getToastCustomError(context, context.getString(R.string.no_internet_connection));
    }

    public static Typeface getSanFranciscoFontBold(Context context) {
        // Each call loads a new Typeface from assets.
        return Typeface.createFromAsset(context.getAssets(), Constants.SAN_FRANCISCO_PRO_FONT_BOLD);
    }

    public static Typeface getSanFranciscoFontRegular(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Constants.SAN_FRANCISCO_PRO_FONT_REGULAR);
    }

    public static void hideStatusBar(Activity activity) {
        // The full-screen flag hides the status bar for this window only.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        // Window.setStatusBarColor needs API 21, and it only takes effect once
        // DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so the flag is added first.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);
    }

    /**
     * Form control in error: its label and its text turn red.
     */
    public static void setErrorStyleFormControl(Context context, EditText editText, TextView label) {
        int red = ContextCompat.getColor(context, R.color.brick_red);
        label.setTextColor(red);
        // The EditText's hint colour changes, not the colour of typed text.
        editText.setHintTextColor(red);
    }

    public static void restoreDefaultStyleEditTextLogin(Context context, EditText editText, TextView label) {
        // Undoes setErrorStyleFormControl by setting the default label and hint colours.
        label.setTextColor(ContextCompat.getColor(context, R.color.dove_gray));
        editText.setHintTextColor(ContextCompat.getColor(context, R.color.silver_chalice));
    }

    public static boolean isValidEmail(String email) {
        // Null is rejected before the matcher, which would throw on it.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No service or no active network both count as offline, and isConnected rules out a
        // network that is still connecting.
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getDeviceLanguage() {
        // Language code only, e.g. "it", with no country.
        return Locale.getDefault().getLanguage();
    }

    public static String getTimeZone() {
        // A zone ID such as "Europe/Rome".
        return TimeZone.getDefault().getID();
    }

    public static String deserializeStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Reads 4 KB at a time until end of stream. The caller closes the stream.
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decodes the whole body as UTF-8 in one go, so a multi-byte character split across two
        // chunks still decodes correctly.
        return out.toString("UTF-8");
    }

    /**
     * Reads the body of any status (the error stream past 399) as JSON of the given class. Null
     * when there is no body or it can't be read.
     */
    public static <T> T getGenericResult(HttpURLConnection connection, Class<T> t) {
        try {
            // Statuses of 400 and above come on the error stream, since getInputStream throws for
            // them. getErrorStream may return null when there is no body.
            InputStream inputStream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (inputStream == null) {
                return null;
            }
            try {
                // An empty body makes fromJson return null.
                return new Gson().fromJson(deserializeStream(inputStream), t);
            } finally {
                // Runs whether parsing succeeded or threw.
                inputStream.close();
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, including a network error inside getResponseCode or malformed JSON, is
            // logged and turned into null.
            Log.i("getGenericResult", e.toString());
            return null;
        }
    }

    /**
     * Copies the query parameters of url into builder.
     */
    public static void buildQueryParameterURI(Uri.Builder builder, URL url) {
        // No query means nothing to copy.
        if (url.getQuery() == null) {
            return;
        }
        try {
            // Splits on & and then on the first =, so "a=b=c" gives name "a" and value "b=c", and
            // a pair with no = gets an empty value. Both parts are decoded here because
            // appendQueryParameter encodes them again.
            for (String pair : url.getQuery().split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                builder.appendQueryParameter(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this catch only satisfies the checked exception.
            Log.i("buildQueryParameterURI", e.toString());
        }
    }

    public static float convertDpToPixel(float dp) {
        // Uses the system display metrics rather than a Context's, e.g. 8 dp at density 2.5 gives
        // 20 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static byte[] getByteFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 100, so any alpha channel is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    public static void clearFacebookPrefs(SharedPreferences settings) {
        // commit writes synchronously on the calling thread before returning.
        settings.edit()
                .remove(Constants.FACEBOOK_ACCESS_TOKEN)
                .remove(Constants.FACEBOOK_PROFILE_EMAIL)
                .remove(Constants.FACEBOOK_PROFILE_ID)
                .remove(Constants.FACEBOOK_PROFILE_IMAGEURL)
                .remove(Constants.FACEBOOK_PROFILE_FIRST_NAME)
                .remove(Constants.FACEBOOK_PROFILE_LAST_NAME)
                .commit();
    }

    public static void _facebookLogout(SharedPreferences settings) {
        // Ends the Facebook SDK session before wiping its stored copy in the prefs.
        LoginManager.getInstance().logOut();
        clearFacebookPrefs(settings);
    }

    /**
     * Shows the server's message when it sent one, else the generic error.
     */
    public static <T> void onFailureAction(Context context, Response<T> response) {
        // A null response, a missing error object or an empty message all fall to the generic
        // toast.
        if (response != null && response.getResponseError() != null && !TextUtils.isEmpty(response.getResponseError().getMessage())) {
            getToastCustomError(context, response.getResponseError().getMessage());
        } else {
            getToastGenericError(context);
        }
    }

    /**
     * A 401 that reaches here means the session could not be renewed: it ends the session. Any
     * other answer (400) is a failure.
     */
    public static <T> void onUnauthorizedResponse(Activity activity, Response<T> response, SharedPreferences settings) {
        // Only a 401 ends the session; any other status, and a null response, becomes a failure
        // toast.
        if (response != null && response.getHttpStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            _facebookLogout(settings);
            endSession(activity);
        } else {
            onFailureAction(activity, response);
        }
    }

    /**
     * The refresh of the session was refused: it ends the session.
     */
    public static void onForbiddenAction(Activity activity) {
        // Reads the default SharedPreferences itself, while onUnauthorizedResponse is handed its
        // store by the caller.
        _facebookLogout(PreferenceManager.getDefaultSharedPreferences(activity));
        endSession(activity);
    }

    private static void endSession(Activity activity) {
        // Auth preferences are cleared before AuthActivity starts, so the new screen finds no
        // stored session.
        Preferences.clearAuthPreferences(activity);
        Intent intent = new Intent(activity, AuthActivity.class);
        // CLEAR_TASK with NEW_TASK removes every screen of the task, so Back can't lead into the
        // signed-out app, and finish also ends this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
