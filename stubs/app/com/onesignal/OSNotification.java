// Stand-in for the OneSignal push SDK (a push service that needs Google's servers).
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload = new OSNotificationPayload();
}
