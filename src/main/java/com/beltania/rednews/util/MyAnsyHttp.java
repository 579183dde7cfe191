/*
 * Wraps one shared loopj client: post prefixes its path with Constants.BASE_URL, while doGet takes
 * a full URL as given.
 */
package com.beltania.rednews.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Asynchronous HTTP over loopj; the callers sign their own parameters.
 */
public class MyAnsyHttp {
    /**
     * One client for the whole process, so its settings and connections are shared by every
     * caller.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /** POST to BASE_URL + relativeUrl. */
    public static void post(String relativeUrl, RequestParams params, AsyncHttpResponseHandler handler) {
        // BASE_URL is read on each call, so a change to it applies from the next request on.
        client.post(Constants.BASE_URL + relativeUrl, params, handler);
    }

    /** GET of an absolute URL. */
    public static void doGet(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        client.get(url, params, handler);
    }
}
