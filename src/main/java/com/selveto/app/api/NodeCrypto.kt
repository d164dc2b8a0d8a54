/*
 * Decrypts node data given as Base64Url text: the first 16 decoded bytes are the IV and the rest
 * is AES/CBC/PKCS5 ciphertext, returned as UTF-8 text. The key bytes and KEY_SPEC are lazy, so
 * they are built once on the first decrypt and reused by every later call.
 */
package com.selveto.app.api

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 节点接口 data 解密：Base64Url 解码 → 前16字节 IV → AES-256-CBC 解密
 * 密钥以 XOR 混淆后的字节数组保存，运行时还原。
 */
internal object NodeCrypto {

    /** 运行时 XOR 还原的密钥字节（32 字节=256 位）。*/
    private val AES_KEY_BYTES: ByteArray by lazy {
        // 混淆后的密钥字节（占位值）
        val masked = ByteArray(32)

        val key = ByteArray(32)
        repeat(32) {
            // Each byte is unmasked by XOR with the same constant.
            key[it] = (masked[it].toInt() xor 0x5a).toByte()

        }
        key

    }

    private val KEY_SPEC: SecretKeySpec by lazy {
        SecretKeySpec(AES_KEY_BYTES, "AES")
    }


    /**
     * 解密 Base64Url 编码的密文，返回 JSON 字符串。
     * 密文格式：raw = IV (16) + 加密数据
     */
    fun decrypt(cipherBase64: String): String {
        val s = cipherBase64.trim()
        val pad = s.length % 4
        // This restores stripped padding: a 22-character input leaves remainder 2, so two '=' are
        // added to reach 24.
        val padded = if (pad != 0) s + "=".repeat(4 - pad) else s
        val raw = Base64.decode(padded, Base64.URL_SAFE)
        // Input too short to hold the IV is rejected.
        if (raw.size < 16) throw IllegalArgumentException("密文太短")
        val iv = raw.copyOfRange(0, 16)
        val encrypted = raw.copyOfRange(16, raw.size)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(Cipher.DECRYPT_MODE, KEY_SPEC, IvParameterSpec(iv))
        }
        val plainBytes = cipher.doFinal(encrypted)
        return String(plainBytes, Charsets.UTF_8)
    }
}
