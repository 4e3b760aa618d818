/*
 * Describes a PUT call for APIAsyncTask. The URL comes from the Uri.Builder and the body from a
 * map, sent as JSON by default or form-encoded when another content type is given.
 */
package com.galtaren.semplice.api;

import android.net.Uri;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

public class JsonPutRequest implements Request {

    Map<String, Object> body;
    Uri.Builder builder;
    String contentType;
    ArrayList<Attachment> attachments;


    public JsonPutRequest(Uri.Builder builder, Map<String, Object> body) {
        this.body = body;
        this.builder = builder;
        this.contentType = "application/json";
    }

    public JsonPutRequest(Uri.Builder builder, Map<String, Object> body, String contentType) {
        this.builder = builder;
        this.body = body;
        this.contentType = contentType;
    }

    /**
     * Keeps the JSON type; doHttpUrlConnection then switches the header to multipart and sends
     * this JSON as the last part after the files.
     */
    public JsonPutRequest(Uri.Builder builder, Map<String, Object> body, ArrayList<Attachment> attachments) {
        this.body = body;
        this.builder = builder;
        this.contentType = "application/json";
        this.attachments = attachments;
    }

    /**
     * Produces JSON via Gson for the "application/json" type the default constructors set, and
     * otherwise key=value pairs joined by &. Example: {a=1, b="x y"} gives a=1&b=x+y, in the map's
     * order. A null map gives the text "null" as JSON. In the form branch the exception yields
     * null, so no body is written.
     */
    @Override
    public String getBody() {

        if (contentType == "application/json")
            return (new Gson()).toJson(body);

        try {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> entry : body.entrySet()) {
                // A null value is left out, as the JSON body leaves it out.
                if (entry.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
            }
            return sb.toString();
        } catch (Exception e) {
        }
        return null;

    }

    @Override
    public String getUrl() {
        return builder.build().toString();
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    @Override
    public String getMethod() {
        return "PUT";
    }
}
