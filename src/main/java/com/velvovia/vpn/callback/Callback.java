package com.velvovia.vpn.callback;

/**
 * Single-method notification with no arguments; the shown code does not call it.
 */
public interface Callback {
    void onComplete();
 }
