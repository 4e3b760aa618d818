// Stand-in for the Facebook SDK (a sign-in service that can't be had here): a token of the
// stand-in account, valid until LoginManager logs out.
package com.facebook;

import java.util.Properties;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    final Properties account;

    public AccessToken(String token, Properties account) {
        this.token = token;
        this.account = account;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
