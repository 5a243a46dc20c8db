/*
 * Computes MD5 digests of strings as fixed-width lowercase hex.
 */
package cn.solreren.services;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** 摘要。 */
public class CryptoTools {
    /** UTF-8 文本的 MD5，32 位小写十六进制。 */
    public static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // The positive BigInteger keeps the bytes unsigned, and %032x pads leading zeros, so a
            // digest whose first byte is 0x0a still yields 32 characters.
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
