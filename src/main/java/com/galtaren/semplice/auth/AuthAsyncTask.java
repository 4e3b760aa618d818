/*
 * Runs one token request off the main thread and reports its outcome to a Callback chosen by HTTP
 * status. doRequest checks connectivity in onPreExecute, opens the connection and writes the body
 * through doHttpUrlConnection in doInBackground, and parses either an AuthResponse or an AuthError
 * from the reply. The result is routed in onPostExecute on the main thread. Any exception while
 * connecting or parsing becomes a null result, which is reported as onFailure.
 */
package com.galtaren.semplice.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galtaren.semplice.api.Request;
import com.galtaren.semplice.utils.Constants;
import com.galtaren.semplice.utils.Utilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class AuthAsyncTask {

    public interface Callback {
        void onSuccess(AuthResponse authResponse);
        void onUnauthorized(AuthResponse authResponse);
        void onFailure();
        void onConnectionUnvailable();
    }

    public static void doRequest(final Context context,
                                 final Request request,
                                 final Callback callback){
        new AsyncTask<Void, Void, AuthResponse>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Cancelling here means AsyncTask calls onCancelled instead of onPostExecute, so
                // without a connection the callback receives only onConnectionUnvailable.
                if(!Utilities.checkInternetConnection(context)){
                    cancel(true);
                    callback.onConnectionUnvailable();
                }
            }

            @Override
            protected AuthResponse doInBackground(Void... params) {
                AuthResponse authResponse = null;

                try {
                    // doHttpUrlConnection returns null when connecting fails; getResponseCode then
                    // throws, and the catch below turns that into a null result.
                    HttpURLConnection urlConnection = doHttpUrlConnection(request);
                    int httpCode = urlConnection.getResponseCode();

                    if(httpCode == HttpURLConnection.HTTP_OK){
                        // Request Success.
                        authResponse = Utilities.getGenericResult(urlConnection, AuthResponse.class);
                        // The status is set by hand on success because the parsed body does not
                        // hold it, and onPostExecute switches on it.
                        authResponse.setHttpStatus(HttpURLConnection.HTTP_OK);
                    } else {
                        // Request Failure.
                        authResponse = new AuthResponse();
                        authResponse.setHttpStatus(httpCode);
                        authResponse.setAuthError(Utilities.getGenericResult(urlConnection, AuthError.class));
                    }

                } catch (Exception ex){
                    authResponse = null;
                }

                return authResponse;
            }

            @Override
            protected void onPostExecute(AuthResponse authResponse) {
                super.onPostExecute(authResponse);

                // Null covers every exception in doInBackground, such as a failed connection or an
                // unparsable body.
                if(authResponse == null){
                    callback.onFailure();
                } else {
                    switch(authResponse.getHttpStatus()){
                        case HttpURLConnection.HTTP_OK:
                            callback.onSuccess(authResponse);
                            break;
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            callback.onFailure();
                            break;
                        // Both 400 and 401 go to onUnauthorized; AuthActivity tells a pending
                        // privacy acceptance apart from bad credentials by the error description.
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            callback.onUnauthorized(authResponse);
                            break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            callback.onUnauthorized(authResponse);
                            break;
                        default:
                            callback.onFailure();
                            break;
                    }
                }
            }
        }.execute();
    }

    /**
     * Opens and connects the connection, writes the body for POST, and returns it unread for the
     * caller to get the status and stream; every exception handled here yields null instead of
     * being thrown.
     */
    public static HttpURLConnection doHttpUrlConnection(Request request) {
        try {
            URL url = new URL(request.getUrl());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(Constants.READ_TIMEAOUT_HTTPS);
            conn.setConnectTimeout(Constants.CONNECT_TIMEOUT_HTTPS);
            conn.setRequestProperty("Content-Type", request.getContentType());
            conn.setRequestMethod(request.getMethod());
            conn.setDoInput(true);
            // Output is enabled only for POST, and it must be set before connect, since the stream
            // is opened after connecting.
            conn.setDoOutput(request.getMethod().equals("POST"));
            conn.connect();

            // The body is not logged because it holds the user's credentials.
            Log.i("AuthAsyncTask",
                    "------------------------" +
                            "\nApi: " + request.getUrl() +
                            "\nMETHOD: "+  request.getMethod() +
                            "\nCONTENT TYPE " + request.getContentType() +
                            "\n--------------------");

            if(request.getMethod().equals("POST") && request.getBody() != null){
                // The body is written as UTF-8 and the writer is closed so the whole request is
                // sent before the caller asks for the response code.
                Writer osr = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                osr.write(request.getBody());
                osr.close();
            }

            return conn;
        } catch (MalformedURLException mue) {
            Log.i("doHttpUrlConnection", "MalformedURLException: " + mue.toString());
            return null;
        } catch (UnsupportedEncodingException uee) {
            Log.i("doHttpUrlConnection", "UnsupportedEncodingException: " + uee.toString());
            return null;
        } catch (ProtocolException pe) {
            Log.i("doHttpUrlConnection", "ProtocolException: " + pe.toString());
            return null;
        } catch (IOException ioe) {
            Log.i("doHttpUrlConnection", "IOException: " + ioe.toString());
            return null;
        }
    }
}
