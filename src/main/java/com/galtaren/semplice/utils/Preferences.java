/*
 * Static helpers that read and write small values in three SharedPreferences stores. The default
 * store holds tokens, username and Facebook profile fields; the buildingPreference file holds the
 * selected building id; the profilePreference file holds notification switches, privacy flag,
 * device id and token, invitation id and a second copy of the username. Each setter opens an
 * editor, writes one or a few entries and calls commit, which writes synchronously on the calling
 * thread; its boolean result is not checked. Getters return a fixed default when a key is absent:
 * false for flags, null for strings, and the caller's value for the building id.
 */
package com.galtaren.semplice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * {@link android.content.SharedPreferences} wrapper class
 */
public class Preferences {
    public static final String TAG = "Preferences";

    /**
     * File names for getSharedPreferences; each opens its own store, separate from the default
     * one.
     */
    private static final String PREF_AUTH = "authPreference";
    private static final String PREF_BUILDING = "buildingPreference";

    /**
     * Clears only entries in the default store; the building id and everything in the profile file
     * survive this call.
     */
    public static void clearAllPreferences(Context context) {
        clearAuthPreferences(context);
        clearFacebookPrefs(context);
    }

    public static void clearFacebookPrefs(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Putting null removes the key, so later reads of these entries get their defaults.
        editor.putString(Constants.FACEBOOK_ACCESS_TOKEN, null);
        editor.putString(Constants.FACEBOOK_PROFILE_EMAIL, null);
        editor.putString(Constants.FACEBOOK_PROFILE_ID, null);
        editor.putString(Constants.FACEBOOK_PROFILE_IMAGEURL, null);
        editor.putString(Constants.FACEBOOK_PROFILE_FIRST_NAME, null);
        editor.putString(Constants.FACEBOOK_PROFILE_LAST_NAME, null);
        editor.commit();
    }

    /**
     * Writes the four values to the default store in a single commit; the password argument is not
     * written.
     */
    public static void setAuthPreferences(Context context, String accessToken, String refreshToken,
                                          String tokenType, String username, String password) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Constants.ACCESS_TOKEN, accessToken);
        editor.putString(Constants.REFRESH_TOKEN, refreshToken);
        editor.putString(Constants.TOKEN_TYPE, tokenType);
        editor.putString(Constants.USERNAME, username);
        // The password only served to get the tokens: it is not kept on the device.
        editor.remove(Constants.PASSWORD);
        editor.commit();
    }

    /**
     * Writes empty strings instead of removing keys, so afterwards getAccessToken and
     * getRefreshToken return an empty string, not null; code testing for a signed-out state must
     * treat both as absent.
     */
    public static void clearAuthPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Constants.ACCESS_TOKEN, "");
        editor.putString(Constants.REFRESH_TOKEN, "");
        editor.putString(Constants.TOKEN_TYPE, "");
        editor.putString(Constants.USERNAME, "");
        editor.putString(Constants.PASSWORD, "");
        editor.commit();
    }

    /**
     * Kept in its own file and read back by getBuildingId with the caller's default.
     */
    public static void setBuildingId(Context context, int buildingId) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_BUILDING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(Constants.BUILDING_ID, buildingId);
        editor.commit();
    }

    /**
     * The Boolean is unboxed for putBoolean, so null throws NullPointerException; the same holds
     * for the other three flag setters.
     */
    public static void setProfileNotificationsNews(Context context, Boolean value) {
        SharedPreferences preferences =
                context.getSharedPreferences(Constants.PREF_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Constants.PREF_NOTIFICATIONS_NEWS, value);
        editor.commit();
    }

    public static void setProfileNotificationsDashboard(Context context, Boolean value) {
        SharedPreferences preferences =
                context.getSharedPreferences(Constants.PREF_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Constants.PREF_NOTIFICATIONS_DASHBOARD, value);
        editor.commit();
    }

    public static void setProfilePrivacyAccepted(Context context, Boolean value) {
        SharedPreferences preferences =
                context.getSharedPreferences(Constants.PREF_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Constants.PREF_PRIVACY_ACCEPTED, value);
        editor.commit();
    }

    public static void setProfileNotificationsMaintenances(Context context, Boolean value) {
        SharedPreferences preferences =
                context.getSharedPreferences(Constants.PREF_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Constants.PREF_NOTIFICATIONS_MAINTENANCES, value);
        editor.commit();
    }

    /**
     * Device id and token are kept in the profile file, not the default store, so
     * clearAllPreferences leaves them in place.
     */
    public static void setDeviceId(Context context, String deviceId) {
        SharedPreferences preferences =
                context.getSharedPreferences(Constants.PREF_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Constants.PREF_DEVICE_ID, deviceId);
        editor.commit();
    }

    public static void setDeviceToken(Context context, String deviceToken) {
        SharedPreferences preferences =
                context.getSharedPreferences(Constants.PREF_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Constants.PREF_DEVICE_TOKEN, deviceToken);
        editor.commit();
    }

    public static void setInvitationId(Context context, String invitationId) {
        SharedPreferences preferences =
                context.getSharedPreferences(Constants.PREF_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Constants.PREF_INVITATION_ID, invitationId);
        editor.commit();
    }

    /**
     * Writes the username only to the profile file; the copy that setAuthPreferences keeps in the
     * default store is not touched, and getUsername reads this file.
     */
    public static void setUsername(Context context, String username) {
        SharedPreferences preferences =
                context.getSharedPreferences(Constants.PREF_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Constants.USERNAME, username);
        editor.commit();
    }


    /**
     * Example: with nothing stored, getBuildingId(context, -1) returns -1.
     */
    public static int getBuildingId(Context context, int defaultValue) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREF_BUILDING, Context.MODE_PRIVATE);
        return preferences.getInt(Constants.BUILDING_ID, defaultValue);
    }

    /**
     * The returned Boolean is never null: getBoolean yields a primitive, either the stored value
     * or false, which is then autoboxed.
     */
    public static Boolean getProfileNotificationsNews(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(Constants.PREF_PROFILE, Context.MODE_PRIVATE);
        return preferences.getBoolean(Constants.PREF_NOTIFICATIONS_NEWS, false);
    }

    public static Boolean getProfileNotificationsDashboard(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(Constants.PREF_PROFILE, Context.MODE_PRIVATE);
        return preferences.getBoolean(Constants.PREF_NOTIFICATIONS_DASHBOARD, false);
    }

    public static Boolean getProfilePrivacyAccepted(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(Constants.PREF_PROFILE, Context.MODE_PRIVATE);
        return preferences.getBoolean(Constants.PREF_PRIVACY_ACCEPTED, false);
    }

    /**
     * Reads the default store, which setAuthPreferences fills and clearAuthPreferences resets to
     * an empty string; the result is null only if the key was never written.
     */
    public static String getAccessToken(Context context) {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(Constants.ACCESS_TOKEN, null);
    }


    public static String getRefreshToken(Context context) {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(Constants.REFRESH_TOKEN, null);
    }

    public static Boolean getProfileNotificationsMaintenances(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(Constants.PREF_PROFILE, Context.MODE_PRIVATE);
        return preferences.getBoolean(Constants.PREF_NOTIFICATIONS_MAINTENANCES, false);
    }

    public static String getDeviceId(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(Constants.PREF_PROFILE, Context.MODE_PRIVATE);
        return preferences.getString(Constants.PREF_DEVICE_ID, null);
    }

    public static String getDeviceToken(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(Constants.PREF_PROFILE, Context.MODE_PRIVATE);
        return preferences.getString(Constants.PREF_DEVICE_TOKEN, null);
    }

    /**
     * Reads the profile-file copy set by setUsername, not the one setAuthPreferences writes, so
     * the two can differ.
     */
    public static String getUsername(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(Constants.PREF_PROFILE, Context.MODE_PRIVATE);
        return preferences.getString(Constants.USERNAME, null);
    }


    /**
     * Returns null when no invitation id has been saved.
     */
    public static String getInvitationId(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(Constants.PREF_PROFILE, Context.MODE_PRIVATE);
        return preferences.getString(Constants.PREF_INVITATION_ID, null);
    }


}
