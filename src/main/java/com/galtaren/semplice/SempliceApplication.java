package com.galtaren.semplice;

import android.app.Application;

import com.galtaren.semplice.pushnotification.SempliceNotificationOpenedHandler;
import com.onesignal.OneSignal;

/**
 * Starts the push service, whose opened notifications restart the app at SplashActivity.
 */
public class SempliceApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new SempliceNotificationOpenedHandler(this))
                .init();
    }
}
