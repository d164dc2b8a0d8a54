/*
 * Describes one server node read from JSON and turns its url into a config. Nodes sort by id. The
 * display name maps known country tags to Chinese names. toVlessConfig hands url to VlessParser
 * and returns null on an empty url, a null parse result or any exception.
 */
package com.selveto.app.api

import android.util.Log
import com.google.gson.annotations.SerializedName
import config.VlessParser
import config.ConfigItem

data class NodeItem(
    val id: Int = 0,
    /** VLESS 链接，对应服务端 url */
    val url: String = "",
    @SerializedName("private") val privateLink: String? = null,
    val region: String? = null,
    val port: Int = 0,
    val host: String = "",
    val tag: String = "",
    @SerializedName("public") val publicLink: String? = null
) : Comparable<NodeItem> {
    /** Natural order: by id, so the smart selection resolves to the lowest-id node. */
    override fun compareTo(other: NodeItem): Int = id.compareTo(other.id)

    fun getDisplayName(): String = tagToName(tag)

    fun getHasAddress(): Boolean = url.isNotEmpty()

    /** 解析 url 得到 VLESS 配置；url 为空或解析失败返回 null */
    fun toVlessConfig(): ConfigItem? {
        if (url.isEmpty()) return null
        return try {
            // The parsed config gets the node id as a string and the display name.
            VlessParser.parse(url)?.let { ConfigItem.withIdAndName(it, id.toString(), getDisplayName()) }
        } catch (e: Exception) {
            Log.e("NodeItem", "toVlessConfig error id=$id: ${e.message}")
            null
        }
    }

    companion object {
        /**
         * Matching ignores case, so "gb" and "UK" both give 英国; unknown tags come back unchanged.
         */
        fun tagToName(tag: String): String = when (tag.uppercase()) {
            "DE" -> "德国"
            "GB" -> "英国"
            "UK" -> "英国"
            "US" -> "美国"
            "SG" -> "新加坡"
            "JP" -> "日本"
            "KR" -> "韩国"
            "HK" -> "香港"
            "TW" -> "台湾"
            "FR" -> "法国"
            else -> tag
        }
    }
}
