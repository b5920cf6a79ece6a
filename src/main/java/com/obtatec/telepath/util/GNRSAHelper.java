/*
 * Encrypts a string with an RSA public key given as Base64 X.509 text and returns the ciphertext
 * as Base64; the key is parsed again on every call.
 */
package com.obtatec.telepath.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加密辅助类: 用服务器的公钥加密数据, 供服务器校验.
 */
public class GNRSAHelper {

    /**
     * 服务器的RSA公钥 (X.509, Base64)
     */
    public static final String publicKeyString = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDBrNkHl/QOhEeoGCfOtPjm8WgMwVTO8M5DaYQ+ot8WKbUolYUi2suo99EgSz1YFQ2rz2DF/QA3Dhd9FaArd+eurWfHHPwf7BZeYpYXKNkA96KndaLHOv8J/wne6oK3vKnkbKGzilpFdWe2oPVyFR2ISYyz5iwMLsE/LR8Sv9wJfQIDAQAB";

    public static String encode(String data, String publicKey) throws Exception {
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The text is encoded as UTF-8 first. PKCS#1 padding limits input to the key length minus
        // 11 bytes, and larger input throws. NO_WRAP keeps the output on one line.
        return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
