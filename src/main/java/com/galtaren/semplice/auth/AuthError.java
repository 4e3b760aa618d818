package com.galtaren.semplice.auth;

import com.google.gson.annotations.SerializedName;

/**
 * OAuth error body of the token endpoint: error and error_description.
 */
public class AuthError {

    @SerializedName("error")
    private String error;
    @SerializedName("error_description")
    private String description;

    public String getError() {
        return error;
    }

    public String getDescription() {
        return description;
    }
}
