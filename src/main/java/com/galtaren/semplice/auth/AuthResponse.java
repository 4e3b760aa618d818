/*
 * Holds the token endpoint's answer as Gson reads it, with the snake_case keys mapped by
 * annotation, plus two fields filled only after parsing: the HTTP status of the call and the
 * parsed OAuth error body. RefreshTokenResponse reuses the same shape.
 */
package com.galtaren.semplice.auth;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the token endpoint. httpStatus and authError are set by AuthAsyncTask.
 */
public class AuthResponse {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("token_type")
    private String tokenType;
    @SerializedName("privacyMustAccepted")
    private String privacyMustAccepted;

    /**
     * A primitive, so it reads 0 until setHttpStatus runs.
     */
    private int httpStatus;
    /**
     * Null until setAuthError runs.
     */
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

    public String getPrivacyMustAccepted() {
        return privacyMustAccepted;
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
