/*
 * Supplies what doHttpUrlConnection sends: URL, method, content type, body text and optional
 * attachments.
 */
package com.galtaren.semplice.api;

import java.util.ArrayList;

public interface Request {

    String getBody();

    String getUrl();

    String getContentType();

    ArrayList<Attachment> getAttachments();

    String getMethod();
}
