/*
 * Wraps the billing library client for purchases. The constructor builds the client and starts
 * setup, and a successful setup marks the helper ready, reports to the callbacks, queries owned
 * purchases and runs any deferred work. runWhenReady runs a request at once when the helper is
 * ready, and otherwise starts a new connection and runs the request after setup succeeds.
 * querySkuDetails instead parks its request in a single pending slot. Purchases from store updates
 * and from queries are filtered by signature into one list for BillingCallbacks, and error codes
 * are routed to the cancelled, billing error or failed callbacks.
 */
package com.velvovia.vpn.billing;

import android.app.Activity;
import android.content.Context;

import co.mellevel.lib.stat.util.Logger;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingHelper implements PurchasesUpdatedListener {
    // Response code of the last setup; SERVICE_DISCONNECTED until setup has finished
    private int billingResponseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;

    /**
     * A reference to BillingClient
     **/
    private BillingClient billingClient;

    /**
     * Holds the application context rather than the activity and is used to build clients. destroy
     * clears it, after which connectAndRun can no longer build a new client and drops its work.
     */
    private Context appContext;
    /**
     * Set true only when setup returns OK, and reset on disconnect or on destroy of a ready
     * client. It decides whether runWhenReady runs work at once.
     */
    private boolean billingReady;
    /**
     * A single slot for a sku query that waits on setup. It runs after the next successful setup
     * and is then cleared, and a later query before that replaces it.
     */
    private Runnable pendingRunnable;
    private final BillingCallbacks listener;

    /**
     * Purchases with a verified signature
     */
    private final List<Purchase> purchases = new ArrayList<>();

    /**
     * Created on the first consume. Tokens are only ever added, so each token is requested at most
     * once in the life of this helper.
     */
    private Set<String> consumedTokens;

    /**
     * Registering this helper as the purchases listener routes store purchase updates to
     * onPurchasesUpdated, and setup starts before the constructor returns.
     */
    public BillingHelper(Activity activity, BillingCallbacks listener) {
        Logger.debug("BillingManager", "Creating Billing client.");
        this.appContext = activity.getApplicationContext();
        this.listener = listener;
        billingClient = BillingClient.newBuilder(appContext).setListener(this).build();

        Logger.debug("BillingManager", "Starting setup.");
        startSetup();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Verified purchases are appended to the shared list, which is not cleared here, so the
        // callback receives every purchase verified since the last query.
        if (responseCode == BillingClient.BillingResponse.OK) {
            for (Purchase purchase : purchases) {
                addVerifiedPurchase(purchase);
            }
            listener.onPurchasesLoaded(this.purchases);
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            listener.onPurchaseCancelled(responseCode);
            Logger.debug("BillingManager", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Logger.debug("BillingManager", "onPurchasesUpdated() got unknown resultCode: " + responseCode);
            // Unexpected type of event
            if (responseCode == BillingClient.BillingResponse.SERVICE_UNAVAILABLE || responseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
                listener.onBillingError(responseCode);
            } else {
                listener.onPurchaseFailed(responseCode);
            }
        }
    }

    public void launchPurchase(Activity activity, String sku, String skuType) {
        // No old skus are passed, so the flow replaces nothing.
        launchPurchaseFlow(activity, sku, null, skuType);
    }

    /**
     * Starts the purchase flow for a sku, optionally replacing old skus.
     */
    public void launchPurchaseFlow(final Activity activity, final String sku, final ArrayList<String> skus, final String skuType) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                Logger.debug("BillingManager", "Launching in-app purchase flow. Replace old SKU? " + (skus != null));
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSku(sku).setType(skuType)
                        .setOldSkus(skus)
                        .build();

                // Launch the purchase flow
                int response = billingClient.launchBillingFlow(activity, purchaseParams);
                // Developer error and unsupported feature count as purchase failures, and any
                // other non-OK code goes to onBillingError. An OK result sends nothing here,
                // because the outcome arrives through onPurchasesUpdated.
                if (response == BillingClient.BillingResponse.DEVELOPER_ERROR || response == BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED) {
                    listener.onPurchaseFailed(response);
                } else if (response != BillingClient.BillingResponse.OK) {
                    listener.onBillingError(response);
                }

            }
        });
    }

    // Destroy billing client
    public void destroy() {
        Logger.debug("BillingManager", "Destroying the manager.");
        // Pending work is dropped first, so a setup that finishes later cannot run it.
        pendingRunnable = null;

        // Only a ready client is ended and cleared, and a client that is not ready stays
        // referenced.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
            billingReady = false;
        }
        appContext = null;
    }

    public interface BillingCallbacks {

        void onPurchasesLoaded(List<Purchase> purchases);

        void onPurchaseCancelled(int responseCode);

        void onBillingError(int responseCode);

        void onPurchaseFailed(int responseCode);

        void onConsumeFinished(String token, int result);

        void onSetupFinished(int responseCode);
    }


    // Initiate the billing client.
    void startSetup() {
        // Each successful setup triggers a purchase query, so the callbacks receive the owned
        // purchases without a separate request.
        connectAndRun(new Runnable() {
            @Override
            public void run() {
                Logger.debug("BillingManager", "Setup successful. Querying inventory.");
                queryPurchases2();
            }
        });
    }

    // Connects the client and runs the runnable, and any pending one, once setup succeeds.
    private void connectAndRun(final Runnable runnable) {
        // A client that destroy cleared is rebuilt here, unless destroy also cleared the context,
        // in which case the runnable is dropped.
        if (billingClient == null) {
            if (appContext == null) {
                return;
            }
            billingClient = BillingClient.newBuilder(appContext).setListener(this).build();
        }
        try {
            // Every call starts a new connection attempt, and this listener keeps the runnable
            // until setup finishes.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int responseCode) {
                    Logger.debug("BillingManager", "Setup finished. Response code: " + responseCode);
                    // Ready before the listener hears of it, so a purchase it retries runs at once.
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        billingReady = true;
                    }
                    listener.onSetupFinished(responseCode);
                    // Only OK runs the work. On any other code the runnable is lost, while
                    // pendingRunnable stays for a later successful setup.
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        if (runnable != null && billingClient != null) {
                            runnable.run();
                        }
                        if (pendingRunnable != null && billingClient != null) {
                            pendingRunnable.run();
                        }
                        pendingRunnable = null;
                    }
                    // The code is stored after the callbacks, so during onSetupFinished and the
                    // runnables getResponseCode() still returns the previous value, which is
                    // SERVICE_DISCONNECTED on the first setup.
                    billingResponseCode = responseCode;
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only the flag is reset and nothing reconnects here, so the next runWhenReady
                    // call starts a new connection.
                    billingReady = false;
                }
            });
        } catch (Exception e) {
            // If starting the connection throws, the helper is torn down through destroy.
            destroy();
        }

    }

    boolean isBillingReady() {
        return billingReady;
    }

    /**
     * A request made while the helper is not ready opens its own connection, so several early
     * calls each start one.
     */
    private void runWhenReady(Runnable runnable) {
        if (billingReady) {
            runnable.run();
        } else {
            connectAndRun(runnable);
        }
    }

    /**
     * Adds the purchase to the list if its signature is valid
     */
    private void addVerifiedPurchase(Purchase purchase) {
        if (verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Logger.debug("BillingManager", "Got a verified purchase: " + purchase);
            purchases.add(purchase);
        } else {
            Logger.debug("BillingManager", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifySignature(String signedData, String signature) {
        try {
            // Security.verifyPurchase receives the embedded key string together with the
            // purchase's original JSON and its signature, and an IOException from it counts as an
            // unverified purchase.
            return Security.verifyPurchase("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAigezPqWBaFXlIyOmM32tRj1mrg/j4Ljy7dCorF7r4JHy9M62dbNp6CfldHlxYEXU5dtwxPTLk/trPt4UejF7BpjItBYAJUplv5cyTzbIv1GXzdRtaY0Wad3Emu6dmRGeMgPdO1jIkiFol1i/jFZ0cOTXCf+2qf8P5bd5VWVBpOhqzqUErjmwpLLZu8FGEYwPzH1EUmP/L/Q5bE/BML6SRlMPYCl180f212uamITvrcOuUMHURevmotXLLd+C+Nmv7GJQ6bLOLvkeSGAAJz+o7YogRsAaUXjX9Gq67ylv87WRxowkJCBORkXi+OMIG5rjCjgdUxZ2v8kj8yCQ7/v3mwIDAQAB",
                    signedData, signature);
        } catch (IOException e) {
            Logger.debug("BillingManager", "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    private void handleQueryResult(Purchase.PurchasesResult result) {
        // Results that are not OK never reach onPurchasesLoaded: SERVICE_DISCONNECTED goes to
        // onBillingError and every other code goes to onPurchaseFailed.
        if (billingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK) {
            Logger.debug("BillingManager", "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            if (result.getResponseCode() == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
                listener.onBillingError(result.getResponseCode());
            } else {
                listener.onPurchaseFailed(result.getResponseCode());
            }
            return;
        }

        Logger.debug("BillingManager", "Query inventory was successful.");
        // The list is cleared so that it reflects only this query. For example, one in-app and one
        // subscription purchase, both verified, leave exactly two entries.
        purchases.clear();
        onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
    }

    public boolean areSubscriptionsSupported2() {
        // This needs a non-null client, and queryPurchases2 calls it only after its own null
        // check.
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (responseCode != BillingClient.BillingResponse.OK) {
            Logger.debug("BillingManager", "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponse.OK;
    }

    /**
     * Queries in-app and subscription purchases and hands them on for verification.
     * See {@link #verifySignature(String ,String)}
     */
    public void queryPurchases2() {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                final long newStart = System.currentTimeMillis();
                if (billingClient == null) {
                    return;
                }
                // queryPurchases returns its result directly, unlike the sku and consume requests,
                // which answer through callbacks.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Logger.debug("BillingManager", "Querying purchases elapsed time: " + (System.currentTimeMillis() - newStart) + "ms");
                // Check for SUBS availability
                // only query for SUBS if we support them
                if (areSubscriptionsSupported2()) {
                    Purchase.PurchasesResult subscriptionResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    Logger.debug("BillingManager", "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - newStart) + "ms");
                    // If there are subscriptions supported, we add subscription items to the result.
                    if (subscriptionResult != null && subscriptionResult.getPurchasesList() != null) {
                        Logger.debug("BillingManager", "Querying subscriptions result code: " + subscriptionResult.getResponseCode()
                                + " res: " + subscriptionResult.getPurchasesList().size());
                    }
                    if (subscriptionResult != null) {
                        int resultCode = subscriptionResult.getResponseCode();
                        if (resultCode == BillingClient.BillingResponse.OK) {
                            if (subscriptionResult.getPurchasesList() != null && !subscriptionResult.getPurchasesList().isEmpty()) {
                                purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                            }
                        } else {
                            Logger.debug("BillingManager", "Got an error response trying to query subscription purchases");
                        }
                    }
                } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                    Logger.debug("BillingManager", "Skipped subscription purchases query since they are not supported");
                } else {
                    Logger.debug("BillingManager", "queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
                }

                // Routes the merged result through one path for both the error callbacks and
                // signature filtering.
                handleQueryResult(purchasesResult);
            }
        });
    }

    /**
     * Queries sku details; deferred until the client is ready
     */
    public void querySkuDetails(final String skuType, final List<String> skus, final SkuDetailsResponseListener listener) {
        // Inside this runnable, listener is the method parameter and not the BillingCallbacks
        // field, so the results go straight to the caller.
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Query the purchase async
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skus).setType(skuType);
                BillingHelper.this.billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        listener.onSkuDetailsResponse(responseCode, skuDetailsList);

                    }
                });
            }
        };

        // Unlike runWhenReady, this path starts no connection, so the request waits for some other
        // successful setup.
        if (billingReady) {
            queryRequest.run();
        } else {
            pendingRunnable = queryRequest;
        }
    }

    /**
     * Consume the given purchase.
     */
    public void consumePurchase(final String token) {
        if (consumedTokens == null) {
            consumedTokens = new HashSet<>();
        } else if (consumedTokens.contains(token)) {
            Logger.debug("BillingManager", "Token was already scheduled to be consumed - skipping...");
            return;
        }
        // The token is recorded before the request runs, so a repeat call is skipped even while
        // the first call still waits for setup.
        consumedTokens.add(token);

        final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String token) {
                // The library passes the code and then the token, and BillingCallbacks takes them
                // in the reverse order.
                listener.onConsumeFinished(token, responseCode);
            }
        };

        runWhenReady(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(token, consumeListener);
            }
        });
    }

    public int getResponseCode() {
        return billingResponseCode;
    }
}
