/*
 * Keeps one shared epoch-millisecond time: recordTime sets it and getTimestamp returns it, or 0
 * before any recordTime call.
 */
package com.velvovia.vpn.ad;

public class AdTimestamp {
    private static long timestamp;

    public static void recordTime() {
        timestamp = System.currentTimeMillis();
    }

    public static long getTimestamp() {
        return timestamp;
    }


}
