package com.lorravel.vpn

/**
 * Proxy mode for the routing core.
 *
 * RULE is the default; GLOBAL sends everything through the VPN.
 */
enum class ProxyMode(val wireValue: String, val label: String) {
    RULE("rule", ""),
    GLOBAL("global", ""),
    ;

    companion object {
        fun fromWire(value: String?): ProxyMode =
            entries.firstOrNull { it.wireValue == value } ?: RULE
    }
}
