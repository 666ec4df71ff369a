package com.velvovia.vpn.callback;

/**
 * Single-method notification with no arguments.
 */
public interface Callback {
    void onComplete();
 }
