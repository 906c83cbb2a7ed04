package com.torvitix.driver.utility;

import org.json.JSONObject;

import okhttp3.Request;

/**
 * The location update request: like OkHttp3Connection, with the session token sent in the
 * "authorization" header. A non-2xx answer (e.g. 401 for an unknown token) or an IO failure goes
 * to onError; callbacks run on the main thread.
 */
public class OkHttp3UpdateLocation extends OkHttp3Connection {

    public static void doOkHttp3Connection(String url, String sessionToken, Request_type requestType,
                                           JSONObject body, final OkHttp3RequestCallback callback) {
        send(new Request.Builder().url(url).header("authorization", sessionToken), requestType, body, callback);
    }
}
