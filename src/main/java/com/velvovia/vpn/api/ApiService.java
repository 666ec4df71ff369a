package com.velvovia.vpn.api;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * The app's own endpoints: the order verify on the API servers and the diagnostics upload.
 */
public interface ApiService {
    @POST("order/verify")
    Call<String> postData(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("diag")
    Call<String> postDiagData(@HeaderMap Map<String, String> headers, @Body String body);
}
