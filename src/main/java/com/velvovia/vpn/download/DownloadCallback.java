package com.velvovia.vpn.download;

/**
 * Receiver for download events; the error carries the URL string that failed.
 */
public interface DownloadCallback {
    void onStart();

    void onProgress(float speed);

    void onRangeProgress(float speed, float min);

    void onError(String url);
}
