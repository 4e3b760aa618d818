// Stand-in for the OneSignal push SDK (a push service that needs Google's servers).
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject additionalData;
}
