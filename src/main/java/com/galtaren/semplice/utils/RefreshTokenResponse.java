package com.galtaren.semplice.utils;

import com.galtaren.semplice.auth.AuthError;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the refresh_token grant. httpStatus and authError are set by APIAsyncTask when the
 * refresh is refused.
 */
public class RefreshTokenResponse {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("token_type")
    private String tokenType;

    private int httpStatus;
    private AuthError authError;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public AuthError getAuthError() {
        return authError;
    }

    public void setAuthError(AuthError authError) {
        this.authError = authError;
    }
}
