package com.lorravel.vpn

import android.net.Uri
import java.util.Locale

/**
 * Parsing helpers for routing rule patterns, IPv4 addresses and vless share links.
 */
object RuleParser {

    /**
     * Normalize to a domain PATTERN: lowercase, drop scheme, cut everything
     * from the first / (keeping IPv4), cut the port, strip a leading "*." / ".".
     */
    fun normalizePattern(raw: String): String {
        var s = raw.trim().lowercase(Locale.US)
        val schemeAt = s.indexOf("://")
        if (schemeAt >= 0) s = s.substring(schemeAt + 3)
        val slash = s.indexOf('/')
        if (slash >= 0) {
            val before = s.substring(0, slash)
            if (!isIPv4(before)) s = before
        }
        if (!s.startsWith("kw:")) {
            val colon = s.indexOf(':')
            if (colon >= 0) s = s.substring(0, colon)
        }
        while (s.startsWith("*.")) s = s.removePrefix("*.")
        while (s.startsWith(".")) s = s.removePrefix(".")
        // Strip commas and spaces.
        return s.replace(",", "").replace(" ", "")
    }

    fun isIPv4(s: String): Boolean {
        val parts = s.split('.')
        return parts.size == 4 && parts.all { p ->
            val n = p.toIntOrNull()
            n != null && n in 0..255 && n.toString() == p // no leading zeros
        }
    }

    /** Loose IPv4-or-CIDR check: an address, or an address with a prefix <= 32. */
    fun isIPv4OrCIDR(s: String): Boolean {
        val parts = s.split('/')
        return when (parts.size) {
            1 -> isIPv4(parts[0])
            2 -> {
                val prefix = parts[1].toIntOrNull() ?: return false
                prefix in 0..32 && isIPv4(parts[0])
            }
            else -> false
        }
    }

    /**
     * Parse a `vless://` REALITY share link. Returns null if it isn't a
     * complete REALITY link (a plain non-REALITY vless has no pbk).
     */
    fun parseVlessUrl(raw: String): ParsedVless? {
        val s = raw.trim()
        if (!s.lowercase(Locale.US).startsWith("vless://")) return null
        val uri: Uri = runCatching { Uri.parse(s) }.getOrNull() ?: return null
        val uuid = uri.userInfo?.takeIf { it.isNotBlank() } ?: return null
        val server = uri.host?.takeIf { it.isNotBlank() } ?: return null
        val port = if (uri.port > 0) uri.port else 443
        val pbk = uri.getQueryParameter("pbk")?.takeIf { it.isNotBlank() } ?: return null
        val sid = uri.getQueryParameter("sid") ?: ""
        val sni = uri.getQueryParameter("sni")?.takeIf { it.isNotBlank() } ?: "www.microsoft.com"
        return ParsedVless(server, port, uuid, pbk, sid, sni)
    }
}
