package com.quarero.dr.utils;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The one OkHttp client shared by the device commands and the profile request.
 */
public class OKHttpUtil {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Blocks until the response arrives, so never call it on the main thread. The caller closes
     * the Response.
     */
    public static Response execute(Request request) throws IOException {
        return client.newCall(request).execute();
    }

    /**
     * The callback runs on an OkHttp worker thread, not the main thread.
     */
    public static void enqueue(Request request, Callback callback) {
        client.newCall(request).enqueue(callback);
    }
}
