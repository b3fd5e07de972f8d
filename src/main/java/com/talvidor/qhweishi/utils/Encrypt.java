/*
 * Encrypts text with an RSA public key built from an X.509 Base64 constant, using PKCS#1 v1.5
 * padding, and returns the result as Base64 without line breaks.
 */
package com.talvidor.qhweishi.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption of the password before it is sent; the server holds the private half of the key.
 */
public class Encrypt {

    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCx5QjPYY6UPCuEjPeZw1yNz6yVkge4O7PgRe07Umxy2c4ky+AcFDYXl6+tixZvCqWxnNBrL42PLFfZvHOu1E/m4x7FghnDGf2ShpelENXAnqKSHGaHRj85+c9ogcS9shcrt7yAwNsehd6JQkH4mWz6Nl4/+WG8nYDcfvaAEWWiAwIDAQAB";

    public static String encryptByPublicKey(String text) throws Exception {
        byte[] keyBytes = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
        // The key is decoded and rebuilt on every call.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The text is UTF-8 encoded, and with this padding it must fit in the key's byte length
        // less 11, or doFinal throws. The random padding gives a different ciphertext on each call
        // for the same text.
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
