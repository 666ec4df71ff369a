package com.velvovia.vpn.callback;

/**
 * Single-method hook with no arguments or result.
 */
public interface Action {
    void perform();
}
