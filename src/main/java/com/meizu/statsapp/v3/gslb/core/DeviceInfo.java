/*
 * Static helpers for building a locate request and checking its answer. The device readers go
 * through TelephonyManager or Build and turn a missing service, an empty value or a
 * RuntimeException into null. verifySignature turns any parse or crypto failure into false, so
 * callers only need to test for null or false.
 */
package com.meizu.statsapp.v3.gslb.core;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Device facts sent with a locate request, and the check of the server's signature. Each fact is
 * null when it can't be read.
 */
class DeviceInfo {
    /** The SIM's operator code (MCC and MNC). */
    static String getSimCardSp(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        // An empty operator code is treated like a missing one and gives null.
        return TextUtils.isEmpty(operator) ? null : operator;
    }

    static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getImei();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String getSerialNumber() {
        try {
            return Build.getSerial();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Whether the Base64 signature is the SHA1withRSA signature of the body under the Base64 X.509 key. */
    static boolean verifySignature(String body, String signature, String publicKey) {
        try {
            // Both Base64 strings are decoded with DEFAULT; a malformed key, bad Base64
            // (IllegalArgumentException) or an unavailable algorithm all land in the catch.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The body is checked as its UTF-8 bytes, so the server must have signed exactly the
            // same text; any changed character or whitespace fails verification.
            verifier.update(body.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
