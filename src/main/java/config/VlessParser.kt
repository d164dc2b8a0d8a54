package config

import java.net.URLDecoder

/**
 * Parses a share link `vless://uuid@host:port?params#remark` into a [ConfigItem]. Parameters the link
 * leaves out take ConfigItem's defaults (a fresh random id; name, port and the rest as its
 * defaults-mask constructor gives them); the remark also names the node. Anything that is not such a
 * link gives null.
 */
object VlessParser {

    fun parse(url: String): ConfigItem? = try {
        parseLink(url)
    } catch (e: IllegalArgumentException) {
        null  // a broken %-escape
    }

    private fun parseLink(url: String): ConfigItem? {
        if (!url.startsWith("vless://", ignoreCase = true)) return null
        val body = url.substring("vless://".length)
        // The remark is everything after the first '#', %-decoded. It is empty when there is no
        // '#'.
        val remark = decode(body.substringAfter('#', ""))
        val link = body.substringBefore('#')
        val authority = link.substringBefore('?').substringBefore('/')
        // The split is at the last '@', so an '@' inside the id stays with the id: "a@b@h:443"
        // gives the id "a@b" and the host "h".
        val uuid = decode(authority.substringBeforeLast('@', ""))
        val hostPort = authority.substringAfterLast('@')
        // A bracketed IPv6 host like "[::1]:443" gives "::1" and port 443. Otherwise the last ':'
        // splits host from port.
        val host = if (hostPort.startsWith("[")) hostPort.substringAfter('[').substringBefore(']')
            else hostPort.substringBeforeLast(':')
        val portText = if (hostPort.startsWith("[")) hostPort.substringAfter("]:", "")
            else hostPort.substringAfterLast(':', "")
        // A missing port becomes 0 and sets bit 8 below. A port that is not a number or falls
        // outside 1..65535 rejects the link.
        val port = if (portText.isEmpty()) 0 else portText.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        if (uuid.isEmpty() || host.isEmpty()) return null
        // Empty pairs are skipped, and for a repeated key the last value wins.
        val params = link.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

        // Each field left to ConfigItem's defaults sets a bit. No remark and no port give 1 | 2 |
        // 8 = 11.
        var defaults = 1  // bit 1: a fresh random id
        // A missing parameter sets its bit and passes null.
        fun param(key: String, bit: Int): String? = params[key] ?: null.also { defaults = defaults or bit }
        val name = remark.ifEmpty { null.also { defaults = defaults or 2 } }
        if (port == 0) defaults = defaults or 8
        // True only for "1" or "true" in any case. A missing value gives false.
        val insecure = params["allowInsecure"].let { it == "1" || it.equals("true", ignoreCase = true) }
        return ConfigItem(
            null, name, host, port, uuid,
            param("flow", 32), param("encryption", 64), param("type", 128), param("security", 256),
            param("sni", 512), param("fp", 1024), param("pbk", 2048), param("sid", 4096),
            param("path", 8192), param("host", 16384), param("serviceName", 32768),
            insecure, remark, defaults
        )
    }

    private fun decode(text: String): String = URLDecoder.decode(text, "UTF-8")
}
