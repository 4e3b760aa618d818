package com.galtaren.semplice.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * file Downloader class
 */
public class FileDownloader {
    private static final int MEGABYTE = 1024*1024;

    /**
     * Throws when the connection, the server (an error status) or the copy fails, so the caller
     * knows the file is missing or incomplete. Streams and connection are closed either way.
     */
    public static void downloadFile(String fileUrl, File directory, String bearerToken) throws IOException {
        URL url = new URL(fileUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            if( bearerToken != null && ! bearerToken.equals("")) {
                urlConnection.addRequestProperty("Authorization", bearerToken);
            }

            urlConnection.connect();
            try (InputStream inputStream = urlConnection.getInputStream();
                 FileOutputStream fileOutputStream = new FileOutputStream(directory)) {
                int totalSize = urlConnection.getContentLength();

                // content length is -1 when the server does not send it
                byte[] buffer = new byte[totalSize > 0 ? Math.min(totalSize, MEGABYTE) : MEGABYTE];
                int bufferLength = 0;

                while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                    fileOutputStream.write(buffer, 0, bufferLength);
                }
            }
        } finally {
            urlConnection.disconnect();
        }
    }
}
