package com.galtaren.semplice.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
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
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            URL url = new URL(fileUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            if( bearerToken != null && ! bearerToken.equals("")) {
                urlConnection.addRequestProperty("Authorization", bearerToken);
            }

            urlConnection.connect();
            inputStream = urlConnection.getInputStream();

            fileOutputStream = new FileOutputStream(directory);
            int totalSize = urlConnection.getContentLength();

            // content length is -1 when the server does not send it
            byte[] buffer = new byte[totalSize > 0 ? Math.min(totalSize, MEGABYTE) : MEGABYTE];
            int bufferLength = 0;

            while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                fileOutputStream.write(buffer, 0, bufferLength);
            }

            fileOutputStream.close();

        } catch (final FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (final MalformedURLException e) {
            e.printStackTrace();
            throw e;
        } catch (final IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (fileOutputStream != null)
                fileOutputStream.close();
            if (inputStream != null)
                inputStream.close();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }
}
