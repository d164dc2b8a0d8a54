/*
 * Encrypts and decrypts API strings with AES-CBC and PKCS5 padding under one key, built lazily on
 * first use. encrypt puts a fresh random 16-byte IV in front of the ciphertext and outputs
 * unpadded URL-safe Base64. decrypt reverses this: it restores the '=' padding, splits off the IV
 * and decrypts the rest. The two methods share only the lazy key spec and the random source, so
 * they can be called in any order.
 */
package com.selveto.app.api

import android.util.Base64
import android.util.Log
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object ApiCrypto {

    // 密钥字节与 0x5a 异或后还原
    private val AES_KEY_BYTES: ByteArray by lazy {
        // Each of the 32 buffer bytes is XORed with the mask, which yields a 32-byte key, so AES
        // runs as AES-256.
        val xorKey = ByteArray(32)
        val mask = 0x5a.toByte()
        val result = ByteArray(32)
        for (i in xorKey.indices) {
            result[i] = (xorKey[i].toInt() xor mask.toInt()).toByte()
        }
        result
    }

    // 每次加密生成随机 IV
    private val RANDOM: SecureRandom by lazy { SecureRandom() }

    private val KEY_SPEC: SecretKeySpec by lazy {
        SecretKeySpec(AES_KEY_BYTES, "AES")
    }

    fun encrypt(plainText: String): String {
        val ivCopy = ByteArray(16).also { RANDOM.nextBytes(it) }
        // A new Cipher on every call keeps concurrent callers from sharing cipher state.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, KEY_SPEC, IvParameterSpec(ivCopy))
        val encrypted = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))
        val combined = ivCopy + encrypted
        return Base64.encodeToString(combined, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    fun decrypt(cipherBase64: String): String {
        // 补 '=' 填充
        val padded = cipherBase64.trim().let {
            // Example: a 22-character input leaves remainder 2, so two '=' are added to reach 24.
            val remainder = it.length % 4
            if (remainder != 0) it + "=".repeat(4 - remainder) else it
        }
        Log.d("ApiCrypto", "decrypt input.len=${cipherBase64.length} padded.len=${padded.length}")
        // URL_SAFE 处理 -_ 替代 +/
        val combined = Base64.decode(padded, Base64.URL_SAFE)
        Log.d("ApiCrypto", "decrypt combined.len=${combined.size}")
        // An input shorter than 16 bytes cannot hold the IV, so it is rejected before decryption.
        if (combined.size < 16) {
            throw IllegalArgumentException("密文太短: ${combined.size}")
        }
        val ciphertextWithIv = combined
        val iv = ciphertextWithIv.copyOfRange(0, 16)
        val ciphertext = ciphertextWithIv.copyOfRange(16, ciphertextWithIv.size)
        Log.d("ApiCrypto", "decrypt iv.len=${iv.size} ciphertext.len=${ciphertext.size}")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, KEY_SPEC, IvParameterSpec(iv))
        val plain = cipher.doFinal(ciphertext)
        return String(plain, StandardCharsets.UTF_8)
    }
}
