/*
 * Builds one OkHttp client with fixed timeouts when the class loads. It hands that client out
 * either raw or through a blocking GET, so all callers share one connection pool.
 */
package com.renrotor.dns_changer.utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The app's one shared OkHttp client, so every request shares its connection pool. */
public final class HttpClient {

    public static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");

    private static final HttpClient INSTANCE = new HttpClient();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    private HttpClient() {
    }

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /** A blocking GET; the caller closes the response. */
    public Response getSync(String url) throws IOException {
        // execute blocks until the response headers arrive. An HTTP error status still returns a
        // Response, while connection failures and the 10 s connect or 15 s read timeouts throw
        // IOException.
        return client.newCall(new Request.Builder().url(url).get().build()).execute();
    }
}
