/*
 * Downloads one file on a background thread into a semplice_folder directory under the public
 * Downloads folder and reports the outcome through Callback. doRequest builds and starts the
 * AsyncTask at once. onPreExecute reads the token and checks the connection, doInBackground builds
 * the URL, prepares the folder and file and hands them to FileDownloader, and onPostExecute
 * reports success with the saved path or failure, each tagged with the caller's requestId. The
 * returned task lets the caller cancel it.
 */
package com.galtaren.semplice.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.galtaren.semplice.utils.FileDownloader;
import com.galtaren.semplice.utils.Utilities;

import java.io.File;
import java.io.IOException;

public class DownloadAsynkTask {

    public static AsyncTask doRequest(final Context context, final Uri.Builder builder, final Callback callback, final String fileName, final int requestId, final SharedPreferences settings) {
        AsyncTask<String, Void, Boolean> asyncTask = new AsyncTask<String, Void, Boolean>() {

            /**
             * Each task keeps its own, so a task started later cannot change the file an earlier
             * one reports.
             */
            private String token;
            private File sempliceFile;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The token is tokenType, a space, then accessToken: "Bearer" and "abc" give
                // "Bearer abc", and with neither stored it is a single space.
                token = settings.getString("tokenType", "") + " " + settings.getString("accessToken", "");

                if (!Utilities.checkInternetConnection(context)) {
                    // By AsyncTask's rules, a task cancelled before it runs skips doInBackground
                    // and onPostExecute, so the caller hears only onConnectionUnvailable.
                    this.cancel(true);
                    callback.onConnectionUnvailable();
                }
            }

            @Override
            protected Boolean doInBackground(String... params) {
                // The varargs params are not used; the URL comes from the builder captured by
                // doRequest.
                String url;

                try {
                    url = builder.build().toString();
                    File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File sempliceFolder = new File(folder, "semplice_folder");
                    // The result of mkdir is ignored; it returns false when the folder already
                    // exists, which is the case after the first download.
                    sempliceFolder.mkdir();
                    sempliceFile = new File(sempliceFolder, fileName);
                    sempliceFile.createNewFile();
                    FileDownloader.downloadFile(url, sempliceFile, token);
                } catch (IOException e) {
                    // The folder or the file could not be made, or the download failed: the file
                    // is missing or incomplete.
                    e.printStackTrace();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean downloaded) {
                // onPostExecute runs on the main thread, so the callbacks may touch views.
                if (downloaded) {
                    callback.onSuccess(fileName, sempliceFile.getAbsolutePath(), requestId);
                } else {
                    callback.onFailure(requestId);
                }
            }

        }.execute();

        return asyncTask;
    }

    /**
     * requestId comes back unchanged, so a caller running several downloads can tell which one
     * finished.
     */
    public interface Callback{

        void onSuccess(String fileName, String fileToOpenPath, int requestId);

        void onFailure(int requestId);

        void onConnectionUnvailable();
    }
}
