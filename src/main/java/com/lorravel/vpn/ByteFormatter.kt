/*
 * Turns byte counts and rates into short strings with units; storage uses powers of 1000 and speed
 * uses powers of 1024, with negative inputs clamped to zero.
 */
package com.lorravel.vpn

import java.util.Locale

/**
 * 字节与速率的人类可读格式化工具。
 */
object ByteFormatter {

    /** 以 1000 为基准格式化字节数。 */
    fun decimalStorage(bytes: Long): String {
        val value = bytes.coerceAtLeast(0L).toDouble()
        return when {
            value >= 1_000_000_000_000.0 -> String.format(Locale.US, "%.2f TB", value / 1_000_000_000_000.0)
            value >= 1_000_000_000.0 -> String.format(Locale.US, "%.2f GB", value / 1_000_000_000.0)
            // Precision drops as units shrink: 1_500_000 bytes gives "1.5 MB", while 1_500 bytes
            // gives "2 KB" because %.0f rounds.
            value >= 1_000_000.0 -> String.format(Locale.US, "%.1f MB", value / 1_000_000.0)
            value >= 1_000.0 -> String.format(Locale.US, "%.0f KB", value / 1_000.0)
            else -> "${bytes.coerceAtLeast(0L)} B"
        }
    }

    /** 以 1024 为基准格式化每秒字节速率。 */
    fun speed(bytesPerSec: Long): String {
        val value = bytesPerSec.coerceAtLeast(0L).toDouble()
        return when {
            value >= 1024.0 * 1024.0 -> String.format(Locale.US, "%.1f MB/s", value / (1024.0 * 1024.0))
            // 1536 B/s is 1.5 KB/s and prints as "2 KB/s" after rounding.
            value >= 1024.0 -> String.format(Locale.US, "%.0f KB/s", value / 1024.0)
            else -> "${bytesPerSec.coerceAtLeast(0L)} B/s"
        }
    }
}
