/*
 * Verifies a purchase's signed data in three steps: the base64 public key is decoded into an X.509
 * RSA key, the base64 signature is decoded, and a SHA1withRSA Signature checks it over the bytes
 * of the data.
 */
package com.velvovia.vpn.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's Play signature (SHA1withRSA) against the app's base64 public key.
 */
public class Security {

    /**
     * False for empty data, key or signature, or a signature that does not match. A key that
     * cannot be decoded throws IOException.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // The empty checks come first, so an empty key returns false before any decoding can
        // throw.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            // Base64.decode throws IllegalArgumentException on bad base64; that is caught below
            // together with InvalidKeySpecException and becomes an IOException.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // The missing algorithm is rethrown unchecked, so callers only have to handle
            // IOException.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            throw new IOException("Invalid key specification: " + e);
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes());
            return verifier.verify(signatureBytes);
        } catch (IllegalArgumentException | NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            // Bad base64 in the signature, or any failure while signing, gives false, unlike a bad
            // key, which throws.
            return false;
        }
    }
}
