/*
 * Holds one file for a multipart request. The bytes, form field name, file name and MIME type are
 * written by doHttpUrlConnection into that file's part. All fields are public and set by the
 * constructor.
 */
package com.galtaren.semplice.api;

import java.io.File;

public class Attachment {

    public byte[] attachment;
    public String name;
    public String fileName;
    public String mimeType;
    public File file;

    public Attachment(byte[] attachment, String name, String fileName, String mimeType, File file) {
        this.attachment = attachment;
        this.name = name;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.file = file;
    }

    public byte[] getAttachment() {
        return attachment;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File getFile() {
        return file;
    }
}
