/*
 * String encryption helpers. encrypt and decrypt both derive their key through secretKey, so
 * decrypt can only succeed with the same key string that encrypt was given.
 */
package com.calvoria.ij.h.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密存储：AES/CBC，密钥由常量与调用方的key经SHA-256生成，随机IV放在密文前，Base64编码
 */
public class EsUtil {
    private static final String SALT = "com.calvoria.ij.h";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int IV_SIZE = 16;

    private static SecretKeySpec secretKey(String key) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // SHA-256 produces 32 bytes, so the AES key is 256 bits.
        byte[] hash = digest.digest((SALT + key).getBytes(UTF8));
        return new SecretKeySpec(hash, "AES");
    }

    public static String encrypt(String value, String key) throws Exception {
        byte[] iv = new byte[IV_SIZE];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
        // The IV comes first, then the ciphertext. A 5-byte value pads to 16 cipher bytes, giving
        // 32 bytes in total and 44 Base64 characters.
        byte[] out = new byte[IV_SIZE + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_SIZE);
        System.arraycopy(encrypted, 0, out, IV_SIZE, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String value, String key) throws Exception {
        byte[] data = Base64.decode(value, Base64.NO_WRAP);
        // Data of 16 bytes or fewer has no ciphertext after the IV, so it is rejected before
        // decrypting.
        if (data.length <= IV_SIZE) {
            throw new IllegalArgumentException("密文无效");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(data, 0, IV_SIZE));
        // With a different key, doFinal throws on bad padding or returns the wrong bytes.
        byte[] plain = cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
        return new String(plain, UTF8);
    }
}
