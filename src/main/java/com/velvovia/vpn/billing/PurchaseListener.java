package com.velvovia.vpn.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Told the verified purchases of the last Play update; the list may be null before the first one.
 */
public interface PurchaseListener {
    /**
     * Handle a null list as well as an empty one.
     */
    void onPurchasesUpdated(List<Purchase> purchases);
}
