/*
 * Opens the app's splash screen when the user taps a OneSignal push notification, whatever the
 * notification carries. The Application passed to the constructor is kept and used as the context
 * that starts SplashActivity.
 */
package com.galtaren.semplice.pushnotification;

import android.app.Application;
import android.content.Intent;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.galtaren.semplice.SplashActivity;

import org.json.JSONObject;

public class SempliceNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    // **************
    // VARIABLES
    // **************

    private Application application;

    private String newsId;
    private String invitationId;

    public SempliceNotificationOpenedHandler(Application application) {
        this.application = application;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        JSONObject data = result.notification.payload.additionalData;

        Intent intent = new Intent(application, SplashActivity.class);
        // Starting an activity from the Application context needs NEW_TASK. Together with it,
        // CLEAR_TASK clears any task the app already has, so each tap restarts the app at the
        // splash screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        application.startActivity(intent);
    }
}
