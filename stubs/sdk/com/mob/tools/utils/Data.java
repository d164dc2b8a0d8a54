// Stand-in for the MobTech SDK's byte helpers (not served by any registry): only the members sms/ calls.
package com.mob.tools.utils;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Data {

    public static byte[] rawMD5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES-128 in ECB mode; the data is padded with zero bytes to whole 16-byte blocks, which the
     * reader trims off after decoding.
     */
    public static byte[] AES128Encode(byte[] key, byte[] data)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        byte[] padded = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
        return aes(Cipher.ENCRYPT_MODE, key, padded);
    }

    /**
     * Reverses AES128Encode, zero padding included; null data gives null.
     */
    public static byte[] AES128Decode(byte[] key, byte[] data)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        return data == null ? null : aes(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] data)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    public static String byteToHex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
            hex.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
        return hex.toString();
    }
}
