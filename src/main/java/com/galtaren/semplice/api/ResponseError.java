package com.galtaren.semplice.api;

import com.google.gson.annotations.SerializedName;

/**
 * The "error" object of an API answer: a code and a message for the user.
 */
public class ResponseError {

    @SerializedName("code")
    private String code;
    @SerializedName("message")
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
