/*
 * Paging block of a Response, filled by Gson from the nextPageUrl, previousPageUrl and totalCount
 * keys. A missing key leaves null or 0.
 */
package com.galtaren.semplice.api;

public class ResponsePaging {

    private String nextPageUrl;
    private String previousPageUrl;
    private int totalCount;

    public ResponsePaging(String nextPageUrl, String previousPageUrl, int totalCount) {
        this.nextPageUrl = nextPageUrl;
        this.previousPageUrl = previousPageUrl;
        this.totalCount = totalCount;
    }

    public String getNextPageUrl() {
        return nextPageUrl;
    }

    public String getPreviousPageUrl() {
        return previousPageUrl;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
