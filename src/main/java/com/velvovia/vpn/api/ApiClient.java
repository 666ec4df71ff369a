/*
 * Posts diagnostic data as a string body through a Retrofit client that is built for each attempt
 * with the shared HTTP client and a string converter. sendDiagnostic targets the current server
 * from ServerRegistry and moves to the next server on a timeout, a server error or an I/O failure.
 * sendDiagnosticToDiag uses one fixed base URL and turns every failure into null. Both make at
 * most two attempts, return the response body on success and return null on any other error
 * status.
 */
package com.velvovia.vpn.api;

import co.mellevel.lib.cache.ServerRegistry;
import co.mellevel.lib.net.api.StringConverterFactory;
import co.mellevel.lib.net.api.HttpClientProvider;
import co.mellevel.lib.stat.util.Logger;

import java.io.IOException;
import java.util.Map;

import lombok.SneakyThrows;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ApiClient {
    private static final String TAG = "b";

    // Tries twice; on a timeout or server error the next server is used. Throws the last error if all tries fail.
    @SneakyThrows
    public static String sendDiagnostic(Map<String, String> params, String content) {
        // The do-while runs the body before it pre-decrements, so a start of 2 gives attempts with
        // retry at 2 and at 1, and the loop exits when retry reaches 0.
        int retry = 2;
        // Every path that does not return assigns this, so when the loop ends it holds the failure
        // from the last attempt.
        IOException exception;
        do {
            try {
                // The client is rebuilt on every attempt so that baseUrl reads the server index
                // that the previous failure advanced.
                Retrofit retrofit = new Retrofit.Builder()
                        .client(HttpClientProvider.getClient())
                        .addConverterFactory(new StringConverterFactory())
                        .baseUrl(ServerRegistry.getServerUrl())
                        .build();

                Response<String> response = retrofit.create(ApiService.class).postData(params, content).execute();
                if (response.isSuccessful()) {
                    return response.body();
                } else {
                    int code = response.code();
                    // The status is tested as text, so 408 and any 5xx code (503 becomes "503")
                    // count as retryable, while every other non-success code ends the call with
                    // null at once.
                    if (code == 408 || String.valueOf(code).startsWith("5")) {
                        // The error body text is logged when there is one, otherwise the HTTP
                        // status message.
                        if (response.errorBody() != null) {
                            Logger.error(TAG, "connection error " + code + "/" + response.errorBody().string());
                        } else {
                            Logger.error(TAG, "connection error " + code + "/" + response.message());
                        }
                        // The index is advanced before the loop repeats, so the second attempt
                        // posts to the next server.
                        ServerRegistry.nextServerIndex();
                        exception = new IOException("connection error " + code);
                    } else {
                        if (response.errorBody() != null) {
                            Logger.error(TAG, "connection error " + code + "/" + response.errorBody().string());
                        } else {
                            Logger.error(TAG, "connection error " + code + "/" + response.message());
                        }
                        return null;
                    }
                }
            } catch (IOException e) {
                // Network failures are retried in the same way as server errors, with a move to
                // the next server first.
                exception = e;
                ServerRegistry.nextServerIndex();
            }
        } while (--retry > 0);

        // @SneakyThrows lets this checked IOException escape a method that declares none.
        throw exception;
    }

    public static String sendDiagnosticToDiag(Map<String, String> params, String content) {
        int retry = 2;
        do {
            try {
                Retrofit retrofit = new Retrofit.Builder()
                        .client(HttpClientProvider.getClient())
                        .addConverterFactory(new StringConverterFactory())
                        .baseUrl("http://diag.example/")
                        .build();

                Response<String> response = retrofit.create(ApiService.class).postDiagData(params, content).execute();
                if (response.isSuccessful()) {
                    return response.body();
                } else {
                    int code = response.code();
                    // Retryable codes are only logged here, and because the base URL is fixed, the
                    // second attempt goes to the same host.
                    if (code == 408 || String.valueOf(code).startsWith("5")) {
                        if (response.errorBody() != null) {
                            Logger.error(TAG, "connection error " + code + "/" + response.errorBody().string());
                        } else {
                            Logger.error(TAG, "connection error " + code + "/" + response.message());
                        }
                    } else {
                        if (response.errorBody() != null) {
                            Logger.error(TAG, "connection error " + code + "/" + response.errorBody().string());
                        } else {
                            Logger.error(TAG, "connection error " + code + "/" + response.message());
                        }
                        return null;
                    }
                }
            } catch (IOException e) {
                // I/O failures are logged and swallowed, so after a second failure the method
                // returns null rather than throwing.
                Logger.logException(TAG, "IOException", e);
            }
        } while (--retry > 0);

        return null;
    }
}
