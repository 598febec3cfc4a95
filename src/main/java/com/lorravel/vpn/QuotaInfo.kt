/*
 * Holds one traffic-quota snapshot built from a JSON object by fromJson; each field is read on its
 * own, so a partial object still gives a complete value.
 */
package com.lorravel.vpn

import org.json.JSONObject

/**
 * Current traffic quota summary, parsed from JSON.
 */
data class QuotaInfo(
    val resetDay: Int,
    val cycleStart: String,
    val nextReset: String,
    val daysRemaining: Int,
    val quotaBytes: Long,
    val usedBytes: Long,
    val remainingBytes: Long,
    val percentUsed: Double,
) {
    companion object {
        /**
         * A missing key takes its default, so an empty object gives zero used bytes, 0.0 percent,
         * and equal quota and remaining bytes.
         */
        fun fromJson(json: JSONObject): QuotaInfo = QuotaInfo(
            resetDay = json.optInt("reset_day", 4),
            cycleStart = json.optString("cycle_start", ""),
            nextReset = json.optString("next_reset", ""),
            daysRemaining = json.optInt("days_remaining", 0),
            quotaBytes = json.optLong("quota_bytes", 6_000_000_000_000L),
            usedBytes = json.optLong("used_bytes", 0L),
            remainingBytes = json.optLong("remaining_bytes", 6_000_000_000_000L),
            percentUsed = json.optDouble("percent_used", 0.0),
        )
    }
}
