// Stand-in for the Google Play Billing Library, which no registry serves: nothing is ever bought.
package com.android.billingclient.api;

public class SkuDetails {
}
