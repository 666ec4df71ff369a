/*
 * Checks that BillingHelper drops a purchase signed with a freshly generated RSA key. The purchase
 * goes straight into onPurchasesUpdated with BillingResponse.OK, and the Callbacks inner class
 * stores whatever list onPurchasesLoaded receives in the loaded field, which the asserts then
 * read.
 */
package com.velvovia.vpn.billing;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    /**
     * Stays null until onPurchasesLoaded runs. assertNotNull therefore proves the callback was
     * reached, and the empty list proves the purchase was filtered out rather than passed on.
     */
    private List<Purchase> loaded;

    @Test
    public void aPurchaseSignedWithAnotherKeyIsNotVerified() throws Exception {
        // The activity is only built, not created; the helper is given it together with the
        // recording callbacks.
        BillingHelper helper = new BillingHelper(Robolectric.buildActivity(Activity.class).get(), new Callbacks());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A new 2048-bit pair is generated on every run, so the signature comes from a key that
        // differs each time.
        generator.initialize(2048);
        KeyPair other = generator.generateKeyPair();
        // This exact string is both signed and passed as the purchase data, so the signature does
        // match its data; only the signing key is foreign.
        String data = "{\"productId\":\"vpn_sub_month1\",\"purchaseToken\":\"token\"}";

        helper.onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(new Purchase(data, sign(other, data))));

        assertNotNull(loaded);
        assertTrue(loaded.isEmpty());
    }

    /**
     * Produces a signature in the form Purchase takes: SHA1withRSA over the bytes of data, then
     * Base64 with NO_WRAP so that no line breaks end up in the string.
     */
    private static String sign(KeyPair keys, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /**
     * Only onPurchasesLoaded records anything. A run that took any other callback would leave
     * loaded null and fail at the first assert.
     */
    private class Callbacks implements BillingHelper.BillingCallbacks {
        @Override
        public void onPurchasesLoaded(List<Purchase> purchases) {
            loaded = purchases;
        }

        @Override
        public void onPurchaseCancelled(int responseCode) {
        }

        @Override
        public void onBillingError(int responseCode) {
        }

        @Override
        public void onPurchaseFailed(int responseCode) {
        }

        @Override
        public void onConsumeFinished(String token, int result) {
        }

        @Override
        public void onSetupFinished(int responseCode) {
        }
    }
}
