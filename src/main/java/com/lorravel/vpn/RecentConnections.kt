/*
 * Fetches the local control API's connection list, keeps one entry per host, and rebuilds the
 * recent-connections rows on the main thread. Any failure yields an empty list, which shows a
 * placeholder row. Tapping a row turns its host into a DIRECT custom rule, saves, and redraws the
 * rules list.
 */
package com.lorravel.vpn

import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 从本地控制 API 获取最近连接并显示（请求失败时按无连接处理）
 */
suspend fun loadRecentConnections(
    llRecentConns: LinearLayout,
    llCustomRules: LinearLayout,
    activity: MainActivity
) {
    // Timeouts, IO errors and JSON errors are all caught here, and getOrDefault turns each of them
    // into an empty list.
    val conns = runCatching {
        val url = URL("http://127.0.0.1:${MihomoConfigBuilder.API_PORT}/connections")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 3000
        conn.readTimeout = 3000
        if (conn.responseCode != 200) return@runCatching emptyList<ActiveConnectionItem>().also { conn.disconnect() }

        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(body)
        val arr = json.optJSONArray("connections")
        // Only the first connection per host is kept, and skipped duplicates do not count toward
        // the cap.
        val seen = HashSet<String>()
        val result = ArrayList<ActiveConnectionItem>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val meta = item.optJSONObject("metadata")
                // Falls back to destinationIP, and entries where both fields are blank or missing
                // are dropped.
                val host = meta?.optString("host")?.takeIf { it.isNotBlank() }
                    ?: meta?.optString("destinationIP")?.takeIf { it.isNotBlank() }
                    ?: continue
                if (seen.add(host)) {
                    val matchedRule = item.optString("rule", "")
                    val chains = item.optJSONArray("chains")
                    // Only the first chain entry is shown, and a missing array gives an empty
                    // string.
                    val chain = chains?.optString(0) ?: ""
                    result.add(ActiveConnectionItem(host, matchedRule, chain))
                    // For example, 50 connections over 25 hosts display only the first 20 hosts.
                    if (result.size >= 20) break
                }
            }
        }
        result
    }.getOrDefault(emptyList())

    // Old rows are cleared first so repeated loads do not stack.
    withContext(Dispatchers.Main) {
        llRecentConns.removeAllViews()
        if (conns.isEmpty()) {
            val tv = TextView(activity).apply {
                text = "暂无活跃连接"
                textSize = 12f
            }
            llRecentConns.addView(tv)
        } else {
            for (conn in conns) {
                val tv = TextView(activity).apply {
                    text = "${conn.host}  (${conn.chain})  [点此设为直连]"
                    textSize = 12f
                    setPadding(8, 10, 8, 10)
                    setOnClickListener {
                        val pattern = RuleParser.normalizePattern(conn.host)
                        if (pattern.isNotEmpty()) {
                            // The new rule is placed first, and rules with the same normalized
                            // pattern are removed, so tapping a host twice leaves one DIRECT rule.
                            val newRules = listOf(CustomRule(pattern, CustomRuleAction.DIRECT)) +
                                activity.currentConfig.customRules.filterNot {
                                    RuleParser.normalizePattern(it.pattern) == pattern
                                }
                            // The config is replaced before saving so that the save and the
                            // re-render both see the new rules.
                            activity.currentConfig = activity.currentConfig.copy(customRules = newRules)
                            MainActivity.saveAndReloadIfConnected(activity)
                            MainActivity.renderRulesList(llCustomRules, activity)
                            Toast.makeText(activity, "已将 $pattern 设为直连", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                llRecentConns.addView(tv)
            }
        }
    }
}
