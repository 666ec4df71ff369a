package com.velvovia.vpn.billing;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void onlyTheSignatureOfTheKeysOwnerPasses() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair owner = generator.generateKeyPair();
        KeyPair other = generator.generateKeyPair();
        String publicKey = Base64.encodeToString(owner.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"vpn_sub_month1\",\"purchaseToken\":\"token\"}";

        assertTrue(Security.verifyPurchase(publicKey, data, sign(owner, data)));
        assertFalse(Security.verifyPurchase(publicKey, data, sign(other, data)));
        assertFalse(Security.verifyPurchase(publicKey, data.replace("month1", "year1"), sign(owner, data)));
    }

    private static String sign(KeyPair keys, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }
}
