/*
 * Describes a GET call where only the URL from the Uri.Builder is sent. The map passed in is
 * stored but getBody returns null, so parameters belong on the builder. No constructor sets
 * attachments, so getAttachments always returns null.
 */
package com.galtaren.semplice.api;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

public class JsonGetRequest implements Request {

    Map<String, Object> body;
    Uri.Builder builder;
    ArrayList<Attachment> attachments;

    public JsonGetRequest(Uri.Builder builder, Map<String, Object> body) {
        this.body = body;
        this.builder = builder;
    }

    @Override
    public String getBody() {
        return null;
    }

    @Override
    public String getUrl() {
        return builder.build().toString();
    }

    @Override
    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public String getMethod() {
        return "GET";
    }
}
