package co.mellevel.lib.net.api;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * The SDK backend; every call posts a JSON text and reads the reply as text. Paths are relative
 * to the base URL from ServerRegistry.
 */
public interface ApiService {
    /**
     * The base URL must end in "/" for Retrofit to take it, and these paths append to it; String
     * bodies need StringConverterFactory registered.
     */
    @POST("activate")
    Call<String> postDeviceInfo(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("user/remain")
    Call<String> queryRemain(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("servers")
    Call<String> fetchServers(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("stat/ping")
    Call<String> sendPingResult(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("stat/conn")
    Call<String> sendConnectionLog(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("vip/reward")
    Call<String> rewardVip(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("vip/redeem")
    Call<String> redeemVip(@HeaderMap Map<String, String> headers, @Body String body);
}
