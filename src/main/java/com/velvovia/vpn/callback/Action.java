package com.velvovia.vpn.callback;

/**
 * Single-method hook with no arguments or result; the shown code does not call it.
 */
public interface Action {
    void perform();
}
