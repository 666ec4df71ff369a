/*
 * Listener for download events: start, speed, range progress with speed, and failure by URL.
 */
package com.velvovia.vpn.download;

public interface DownloadCallback {
    void onStart();

    void onProgress(float speed);

    void onRangeProgress(float progress, float speed);

    void onError(String url);
}
