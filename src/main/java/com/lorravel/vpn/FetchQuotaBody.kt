/*
 * Queries the quota endpoint with the device token and id, then updates the UI on the main thread.
 * A 200 response fills the progress bar and quota labels. A 401 or 403 response counts as
 * revocation: it stops a connected tunnel, clears and saves the auth, and shows the message. Any
 * other status or any exception leaves the UI unchanged.
 */
package com.lorravel.vpn

import android.view.View
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun MainActivity.fetchQuotaBody(cfg: AppConfig, deviceId: String) {
    // The pair is (quota, revocation message), and at most one of them is non-null.
    val (quota, revokedMsg) = try {
        val url = URL("${cfg.resolvedApiBaseUrl()}/api/quota")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.setRequestProperty("X-Device-Token", cfg.deviceToken)
        conn.setRequestProperty("X-Device-Id", deviceId)
        when (conn.responseCode) {
            200 -> {
                val qj = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                QuotaInfo.fromJson(qj) to null
            }
            401, 403 -> {
                val err = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                val j = runCatching { JSONObject(err) }.getOrNull()
                val msg = j?.optString("error").orEmpty()
                // Falls back to the built-in text when the error body is missing, is not JSON, or
                // has no non-blank "error" field.
                val finalMsg = if (msg.isNotBlank()) msg else "激活码已被停用或解绑"
                null to finalMsg
            }
            else -> null to null
        }
    } catch (_: Throwable) {
        null to null
    }
    withContext(Dispatchers.Main) {
        if (revokedMsg != null) {
            if (VpnStateHolder.state.value.isConnected) launchVpnService(TunnelService.ACTION_STOP)
            currentConfig = currentConfig.clearAuth()
            currentConfig.save(this@fetchQuotaBody)
            tvActivationError.text = revokedMsg
            tvActivationError.visibility = View.VISIBLE
            syncConfigToUi()
        } else if (quota != null) {
            // Scaled to per-mille for a 0..1000 bar: 250 used of 1000 bytes gives 250.0.
            // coerceAtLeast(1) keeps a zero quota from dividing by zero.
            val percent = (quota.usedBytes.toDouble() / quota.quotaBytes.coerceAtLeast(1)) * 1000.0
            progressQuota.progress = percent.toInt().coerceIn(0, 1000)
            tvQuotaUsed.text = "已用 ${ByteFormatter.decimalStorage(quota.usedBytes)}"
            tvQuotaRemaining.text = "剩余 ${ByteFormatter.decimalStorage(quota.remainingBytes)}"
            tvResetInfo.text = "每月 ${quota.resetDay} 日重置 · 剩 ${quota.daysRemaining} 天"
        }
    }
}
