/*
 * Pairs each rule action with its wire string and display label.
 */
package com.lorravel.vpn

enum class CustomRuleAction(val wireValue: String, val label: String) {
    DIRECT("DIRECT", "直连"),
    PROXY("PROXY", "代理");

    companion object {
        /**
         * Null or unknown strings fall back to DIRECT.
         */
        fun fromWire(value: String?): CustomRuleAction =
            values().firstOrNull { it.wireValue == value } ?: DIRECT
    }
}
