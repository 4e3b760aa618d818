/*
 * Holds one parsed API reply. Gson fills error, item, items and paging from the JSON keys named in
 * the annotations, and the other fields by their own names. APIAsyncTask then sets the real HTTP
 * status and, after a refused token refresh, an AuthError.
 */
package com.galtaren.semplice.api;

import com.google.gson.annotations.SerializedName;
import com.galtaren.semplice.auth.AuthError;

import java.util.ArrayList;

public class Response<T> {

    @SerializedName("error")
    private ResponseError responseError;
    @SerializedName("item")
    private T responseItem;
    @SerializedName("items")
    private ArrayList<T> responseItems;
    @SerializedName("paging")
    private ResponsePaging responsePaging;
    /**
     * Set from the real status after parsing, overwriting any value Gson read; onPostExecute
     * routes on it.
     */
    private int httpStatus;
    private String id;
    /**
     * Set by doInBackground when the token refresh answers 403; a JSON key of the same name would
     * also fill it.
     */
    private AuthError authError;

    public Response(ResponseError responseError, T responseItem, ArrayList<T> responseItems, ResponsePaging responsePaging, String id) {
        this.id = id;
        this.responseError = responseError;
        this.responseItem = responseItem;
        this.responseItems = responseItems;
        this.responsePaging = responsePaging;
    }

    /**
     * Used when there is no parsed body: only the status is set and every other field is null.
     */
    public Response(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public ResponseError getResponseError() {
        return responseError;
    }

    public T getResponseItem() {
        return responseItem;
    }

    public ArrayList<T> getResponseItems() {
        return responseItems;
    }

    public ResponsePaging getResponsePaging() {
        return responsePaging;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getId() {
        return id;
    }

    /**
     * @return The authError
     */
    public AuthError getAuthError() {
        return authError;
    }

    /**
     * @param authError The authError
     */
    public void setAuthError(AuthError authError) {
        this.authError = authError;
    }


}
