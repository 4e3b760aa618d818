/*
 * Runs one HTTP request per AsyncTask. onPreExecute loads the stored token and checks
 * connectivity, doInBackground sends the Request through doHttpUrlConnection and parses the reply
 * into a Response<T> with _getResult, and onPostExecute routes the result by status to one
 * Callback method. A 401 on a request that needs a token triggers a single refresh through
 * _doRefreshToken, which saves new tokens and lets the request be resent. The token and refresh
 * flag are static, so every task shares them and each onPreExecute overwrites them.
 */
package com.galtaren.semplice.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galtaren.semplice.auth.AuthError;
import com.galtaren.semplice.utils.Constants;
import com.galtaren.semplice.utils.RefreshTokenResponse;
import com.galtaren.semplice.utils.Utilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class APIAsyncTask {

    /**
     * Authorization value built as "tokenType accessToken". It is set in onPreExecute, replaced
     * after a successful refresh and read by doHttpUrlConnection. With both prefs empty it is a
     * single space, which the trim checks treat as no token.
     */
    private static String token;
    /**
     * Limits a task to one refresh attempt; reset in onPreExecute.
     */
    private static boolean refreshTokenAlreadyRequested;
    private static boolean mNeedToken;
    private int requestId;

    /**
     * Outcomes arrive on the main thread, from onPreExecute or onPostExecute. requestId is passed
     * back unchanged, so one callback can tell several requests apart.
     */
    public interface Callback {

        /**
         * Success response (200, 201, 204)
         *
         * @param response
         */
        <T> void onSuccess(Response<T> response, int requestId);

        /**
         * Error response (401) | (400)
         *
         * @param response
         */
        <T> void onUnauthorized(Response<T> response, int requestId);

        /**
         * Error response (403)
         *
         * @param response
         */
        <T> void onForbidden(Response<T> response, int requestId);

        /**
         * Any other error response, or null if the request failed
         *
         * @param response
         */
        <T> void onFailure(Response<T> response, int requestId);

        /**
         * If connection is not available
         */
        void onConnectionUnvailable();
    }

    /**
     * Starts the task at once and returns it, so the caller can cancel it. settings supplies
     * tokenType, accessToken and refreshToken, and receives new ones after a refresh. t is the
     * item class handed to Gson, so item and items come back as T.
     */
    public static <T> AsyncTask doRequest(final Context context, final Request request, final Class<T> t, final Callback callback, final int requestId, final boolean needToken, final SharedPreferences settings) {
        return new AsyncTask<Void, Void, Response<T>>() {

            protected void onPreExecute() {
                super.onPreExecute();
                token = settings.getString("tokenType","")+" "+settings.getString("accessToken","");
                refreshTokenAlreadyRequested = false;
                mNeedToken = needToken;
                if (!Utilities.checkInternetConnection(context)) {
                    // Cancelling before the background step means doInBackground and onPostExecute
                    // do not run, so the callback gets only onConnectionUnvailable.
                    this.cancel(true);
                    callback.onConnectionUnvailable();
                }
            }

            protected Response<T> doInBackground(Void... voids) {

                Log.i("asyncTask", "doInbackground");

                Response<T> response = null;
                try {
                    HttpURLConnection urlConnection = doHttpUrlConnection(request);
                    // The status is read here so the refresh check below still works when the body
                    // cannot be parsed and response is null.
                    int responseCode = urlConnection.getResponseCode();
                    response = _getResult(urlConnection, t);
                    // Refresh only for a 401, only once, only when needToken is set and a token
                    // was sent. Example: "Bearer" and "x" give "Bearer x", so a 401 refreshes and
                    // resends. With both prefs empty the token trims to "" and the 401 goes
                    // straight to onUnauthorized.
                    if (responseCode == 401 && needToken && !refreshTokenAlreadyRequested && !token.trim().equals("")) {
                        refreshTokenAlreadyRequested = true;
                        RefreshTokenResponse refreshTokenResponse = _doRefreshToken(settings);
                        if (refreshTokenResponse != null) {
                            // A 403 from the token endpoint becomes a 403 carrying its AuthError,
                            // so the callback gets onForbidden. Any other non-null result came
                            // from a 200, so the request is resent with the refreshed static
                            // token.
                            if (refreshTokenResponse.getHttpStatus() == 403) {
                                response = new Response<T>(403);
                                response.setAuthError(refreshTokenResponse.getAuthError());
                            } else {
                                response = _getResult(doHttpUrlConnection(request), t);
                            }
                        } else {
                            // A refresh with another status, or with no parsed token, is reported
                            // as a bare 401 with no body.
                            response = new Response<T>(401);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including the NullPointerException from a null connection,
                    // ends with null, which onPostExecute reports as onFailure(null).
                    Log.i(" ApiAsyncTask", " Catch del doInBackground " + e.toString());
                    response = null;
                }
                return response;
            }


            protected void onPostExecute(Response<T> response) {
                if (response == null) {
                    callback.onFailure(null, requestId);
                } else {
                    // Example: 201 goes to onSuccess, 400 and 401 to onUnauthorized, 403 to
                    // onForbidden, and 404 or 500 to onFailure with the response.
                    switch (response.getHttpStatus()) {
                        case 200:
                            callback.onSuccess(response, requestId);
                            break;
                        case 204:
                            callback.onSuccess(response, requestId);
                            break;
                        case 201:
                            callback.onSuccess(response, requestId);
                            break;
                        case 400:
                            callback.onUnauthorized(response, requestId);
                            break;
                        case 401:
                            callback.onUnauthorized(response, requestId);
                            break;
                        case 403:
                            callback.onForbidden(response, requestId);
                            break;
                        case 500:
                            callback.onFailure(response, requestId);
                            break;
                        default:
                            callback.onFailure(response, requestId);
                            break;
                    }
                }
            }
        }.execute();
    }

    /**
     * Opens the connection, sends headers and body, and returns it before the response is read. On
     * any exception it closes the connection and returns null, and the caller's getResponseCode
     * then throws NullPointerException.
     */
    public static HttpURLConnection doHttpUrlConnection(Request request) {
        HttpURLConnection urlConnection = null;
        try {

            URL url = new URL(request.getUrl());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(Constants.READ_TIMEAOUT_HTTPS);
            // Sent only when a token is set. The refresh call in _doRefreshToken also comes
            // through here and so carries the current token.
            if (!token.trim().equals(""))
                urlConnection.addRequestProperty("Authorization", token);
            urlConnection.setConnectTimeout(Constants.CONNECT_TIMEOUT_HTTPS);
            // Every header must be set before connect below, because HttpURLConnection rejects
            // request properties once connected.
            urlConnection.setRequestProperty("Content-Type", request.getContentType());
            String crlf = "\r\n";
            // The boundary is "--" plus the current millis; for example, 12345 gives "--12345".
            // Each part in the body starts with "--" and this string, and "--" after it ends the last.
            String boundary = String.format("--%1$d", System.currentTimeMillis());

            // Case attachment
            if (request.getAttachments() != null) {
                // Replaces the Content-Type set above; the request's own type then goes inside the
                // body part instead.
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            }

            urlConnection.setRequestMethod(request.getMethod());
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(!request.getMethod().equals("GET"));
            urlConnection.connect();

            Log.i("APIAsyncTask", "------------------------\nApi: " + request.getUrl() + "\nMETHOD: " + request.getMethod() + "\nCONTENT TYPE " + request.getContentType() + "\n--------------------");
            // Build body params
            if (request.getMethod().equals("POST") || request.getMethod().equals("PUT") || request.getMethod().equals("DELETE")) {
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

                // Write part with attachment
                if (request.getAttachments() != null) {
                    // Attachment parts are written before the request body, all on the same
                    // stream; the body is the last part.
                    for (Attachment attatchment : request.getAttachments()) {
                        wr.writeBytes("--" + boundary + crlf);
                        wr.writeBytes("Content-Disposition: form-data; name=\"" + attatchment.getName() + "\";filename=\"" + attatchment.getFileName() + "\"" + crlf);
                        wr.writeBytes("Content-type: " + attatchment.getMimeType() + crlf);
                        wr.writeBytes(crlf);
                        // Attachment bytes go out as they are. writeBytes on the header lines
                        // sends only the low byte of each char in names and file names.
                        wr.write(attatchment.getAttachment());
                        wr.writeBytes(crlf);
                        wr.flush();
                    }
                    wr.writeBytes("--" + boundary + crlf);
                    wr.writeBytes("Content-Disposition: form-data; name=\"body\"" + crlf);
                    wr.writeBytes("Content-type: " + request.getContentType() + crlf);
                    wr.writeBytes(crlf);
                }

                // Write the request body
                if (request.getBody() != null)
                    wr.write(request.getBody().getBytes("UTF-8"));

                // The body above is sent as UTF-8 and skipped when null. With attachments the
                // closing delimiter still follows, leaving an empty body part.
                if (request.getAttachments() != null)
                    wr.writeBytes(crlf + "--" + boundary + "--" + crlf);

                // Closing the stream completes the upload; the caller reads the reply through
                // getResponseCode.
                wr.close();
            }

            return urlConnection;

        } catch (MalformedURLException e) {
            Log.i("doHttpUrlConnection", "MalformedURLException: " + e.toString());
        } catch (UnsupportedEncodingException e) {
            Log.i("doHttpUrlConnection", "UnsupportedEncodingException: " + e.toString());
        } catch (ProtocolException e) {
            Log.i("doHttpUrlConnection", "ProtocolException: " + e.toString());
        } catch (IOException e) {
            Log.i("doHttpUrlConnection", "IOException: " + e.toString());
        }
        if (urlConnection != null)
            urlConnection.disconnect();
        return null;
    }

    /**
     * Reads one reply: success codes use the input stream, other codes the error stream, and Gson
     * fills a Response<T>. When Gson yields null, a bare Response with only the status is
     * returned. A null error stream or a parse failure returns null. Once a stream is chosen, the
     * stream is closed and the connection disconnected.
     */
    private static <T> Response<T> _getResult(HttpURLConnection con, Class<T> t) {

        InputStream inputStream;
        int statusCode;
        try {
            statusCode = con.getResponseCode();
            if (statusCode == 200 || statusCode == 204 || statusCode == 201) {
                inputStream = con.getInputStream();
            } else {
                inputStream = con.getErrorStream();
            }
        } catch (Exception e) {
            Log.i("getGenericResult", e.toString());
            return null;
        }

        Response<T> result = null;
        try {
            try {
                if (inputStream != null) {
                    Gson jsonAdapter = new GsonBuilder().create();
                    // Parse failures land in the inner catch, so result stays null and null is
                    // returned after cleanup.
                    result = jsonAdapter.fromJson(Utilities.deserializeStream(inputStream), _getType(Response.class, t));
                    Log.i("getGenericResult", "GSON CONVERT OK");
                    if (result == null) {
                        result = new Response<T>(statusCode);
                        Log.i("getGenericResult", "GetResult OK, but not JSON response deserialized. Status: " + statusCode);
                    } else {
                        // Overwrites any httpStatus read from the JSON with the real status.
                        result.setHttpStatus(statusCode);
                        Log.i("getGenericResult", "GetResult OK " + statusCode);
                    }
                }
            } catch (Exception e) {
                Log.i("getGenericResult", e.toString());
            } finally {
                if (inputStream != null)
                    inputStream.close();
                if (con != null)
                    con.disconnect();
            }
            return result;
        } catch (Exception e) {
            Log.i("getGenericResult", e.toString());
            return null;
        }
    }

    private static Type _getType(final Class<?> rawClass, final Class<?> parameter) {
        return new ParameterizedType() {
            public Type[] getActualTypeArguments() {
                return new Type[]{parameter};
            }

            public Type getOwnerType() {
                return null;
            }

            public Type getRawType() {
                return rawClass;
            }

        };
    }

    /**
     * Sends the stored refresh token, grant_type refresh_token and client_id mobile as a
     * form-encoded POST to the connect/token endpoint. A 200 with a parsed reply saves the access
     * token, refresh token and token type and updates the static token. A 403 returns a result
     * carrying the parsed AuthError. Other statuses, or an IOException while reading the status,
     * return null.
     */
    private static RefreshTokenResponse _doRefreshToken(SharedPreferences settings) {

        RefreshTokenResponse refreshTokenResponse = null;
        Uri.Builder uri = new Uri.Builder();
        uri
                .scheme("https")
                .authority("api.backend.example")
                .appendPath("connect")
                .appendPath("token");
        Map<String, Object> map = new HashMap<>();
        map.put("refresh_token", settings.getString("refreshToken", ""));
        map.put("grant_type", "refresh_token");
        map.put("client_id", "mobile");

        // With this content type getBody form-encodes the map, for example
        // refresh_token=abc&grant_type=refresh_token&client_id=mobile, in the HashMap's iteration
        // order.
        JsonPostRequest jsonPostRequest = new JsonPostRequest(uri, map,"application/x-www-form-urlencoded");

        // A null connection makes getResponseCode throw NullPointerException, which this method
        // does not catch, so it reaches doInBackground's catch.
        HttpURLConnection urlConnection = doHttpUrlConnection(jsonPostRequest);
        try {
            int responseCode = urlConnection.getResponseCode();
            switch (responseCode) {
                case 200:

                    refreshTokenResponse = Utilities.getGenericResult(urlConnection, RefreshTokenResponse.class);
                    // False as well when getGenericResult returns null. The tokens then stay
                    // unchanged and the caller reports a 401.
                    if (refreshTokenResponse instanceof RefreshTokenResponse) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("accessToken", refreshTokenResponse.getAccessToken());
                        editor.putString("refreshToken", refreshTokenResponse.getRefreshToken());
                        editor.putString("tokenType", refreshTokenResponse.getTokenType());
                        // commit writes synchronously, so the new tokens are stored before the
                        // request is resent.
                        editor.commit();
                        token = refreshTokenResponse.getTokenType()+" "+refreshTokenResponse.getAccessToken();
                    }
                    break;

                case 403:
                    refreshTokenResponse = new RefreshTokenResponse();
                    refreshTokenResponse.setHttpStatus(responseCode);
                    refreshTokenResponse.setAuthError(Utilities.getGenericResult(urlConnection, AuthError.class));
                    break;

                default:
                    refreshTokenResponse = null;
                    urlConnection.disconnect();
                    break;
            }

        } catch (IOException e) {
        }

        return refreshTokenResponse;
    }
}
