package co.mellevel.lib.net.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * One shared OkHttp client, so every request reuses its connection pool.
 */
public class HttpClientProvider {
    private static OkHttpClient client;

    /**
     * synchronized, so concurrent first calls build one client; the 10-second connect and read
     * limits apply to every request.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
