/*
 * Holds the app's account, server and routing settings as one immutable value that lives in a
 * private SharedPreferences file. load reads every key with a default, and first imports server
 * fields from a bundled JSON asset when the file has neither an API base nor a server IP. Custom
 * rules are kept as a JSON array string. Callers change settings with copy or clearAuth and must
 * call save to write them back.
 */
package com.lorravel.vpn

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * 应用级配置。
 *
 * 首次加载时，若 prefs 中既没有 api_base_url 也没有 server_ip，会从 assets/default_config.json 导入一次。
 */
data class AppConfig(
    val apiBaseUrl: String = DEFAULT_API_BASE,
    val activationCode: String = "",
    val deviceToken: String = "",
    val accountLabel: String = "",
    val serverIp: String,
    val serverPort: Int,
    val uuid: String,
    val publicKey: String,
    val shortId: String,
    val sni: String,
    val quotaUrl: String,
    val quotaToken: String,
    val mode: ProxyMode,
    val tunEnabled: Boolean,
    val allowLan: Boolean = false,
    val bypassAppleCN: Boolean = true,
    val blockQuic: Boolean = true,
    val customRules: List<CustomRule> = emptyList(),
    /** 选中的「绕过 VPN」应用包名 */
    val bypassApps: Set<String> = emptySet(),
) {
    /** 脱敏激活码，用于显示：前 4 位 + **** + 末 4 位 */
    val maskedCode: String
        get() {
            // Trimmed before measuring, so codes of 8 or fewer characters show nothing at all; a
            // 12-character code ABCD1234EFGH shows as ABCD****EFGH.
            val code = activationCode.trim()
            return when {
                code.isEmpty() -> "未激活"
                code.length <= 8 -> "****"
                else -> "${code.take(4)}****${code.takeLast(4)}"
            }
        }

    /**
     * All four fields must be non-blank, so any config returned by clearAuth reports false.
     */
    val isActivated: Boolean
        get() = activationCode.isNotBlank() && deviceToken.isNotBlank() && uuid.isNotBlank() && serverIp.isNotBlank()

    /**
     * A saved base URL wins, with trailing slashes removed. Otherwise the origin is taken from
     * quotaUrl: scheme, host and an explicit port are kept and the path is dropped.
     */
    fun resolvedApiBaseUrl(): String {
        val saved = apiBaseUrl.trim().trimEnd('/')
        if (saved.isNotEmpty()) return saved
        // Parse errors, or a quota URL without a scheme or host, fall back to the default base.
        val uri = runCatching { Uri.parse(quotaUrl) }.getOrNull() ?: return DEFAULT_API_BASE
        if (uri.scheme.isNullOrBlank() || uri.host.isNullOrBlank()) return DEFAULT_API_BASE
        // Uri.port is -1 when the URL has no explicit port, so the port suffix is left out.
        val port = if (uri.port > 0) ":${uri.port}" else ""
        return "${uri.scheme}://${uri.host}$port"
    }

    /**
     * Returns a new value and leaves this one unchanged. The API base, port, SNI, quota URL, mode
     * and routing choices are kept. Nothing is stored until save is called.
     */
    fun clearAuth() = copy(
        activationCode = "",
        deviceToken = "",
        accountLabel = "",
        serverIp = "",
        uuid = "",
        publicKey = "",
        shortId = "",
        quotaToken = "",
    )

    companion object {
        private const val PREF_NAME = "skyline_prefs"
        const val DEFAULT_API_BASE = "http://203.0.113.10:38422"

        fun load(context: Context): AppConfig {
            val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // Seeding needs both keys to be absent. A successful seed writes api_base_url, so
            // later loads skip it. A failed seed writes nothing, so it is tried again on the next
            // load.
            if (!sp.contains("api_base_url") && !sp.contains("server_ip")) {
                seedFromBundledAsset(context, sp)
            }
            // Malformed JSON gives an empty rule list. Array items that are not objects, or whose
            // pattern is blank, are skipped.
            val rulesJson = sp.getString("custom_rules", "[]") ?: "[]"
            val rules = runCatching {
                val arr = JSONArray(rulesJson)
                buildList {
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        val pattern = o.optString("pattern", "")
                        if (pattern.isNotBlank()) add(CustomRule(pattern, CustomRuleAction.fromWire(o.optString("action"))))
                    }
                }
            }.getOrDefault(emptyList())

            // A blank stored API base falls back to the default. tunEnabled is always true here,
            // whatever tun_enabled holds.
            return AppConfig(
                apiBaseUrl = sp.getString("api_base_url", DEFAULT_API_BASE)?.ifBlank { DEFAULT_API_BASE } ?: DEFAULT_API_BASE,
                activationCode = sp.getString("activation_code", "") ?: "",
                deviceToken = sp.getString("device_token", "") ?: "",
                accountLabel = sp.getString("account_label", "") ?: "",
                serverIp = sp.getString("server_ip", "") ?: "",
                serverPort = sp.getInt("server_port", 443),
                uuid = sp.getString("uuid", "") ?: "",
                publicKey = sp.getString("public_key", "") ?: "",
                shortId = sp.getString("short_id", "") ?: "",
                sni = sp.getString("sni", "www.microsoft.com") ?: "www.microsoft.com",
                quotaUrl = sp.getString("quota_url", "$DEFAULT_API_BASE/api/quota") ?: "$DEFAULT_API_BASE/api/quota",
                quotaToken = sp.getString("quota_token", "") ?: "",
                mode = ProxyMode.fromWire(sp.getString("mode", "rule")),
                tunEnabled = true,
                allowLan = sp.getBoolean("allow_lan", false),
                bypassAppleCN = sp.getBoolean("bypass_apple_cn", true),
                blockQuic = sp.getBoolean("block_quic", true),
                customRules = rules,
                bypassApps = sp.getStringSet("bypass_apps", emptySet())?.toSet() ?: emptySet(),
            )
        }

        /**
         * 如果从未导入过服务器字段，静默读一次 assets/default_config.json 写入 SharedPreferences。
         */
        private fun seedFromBundledAsset(context: Context, sp: SharedPreferences) {
            // A missing asset or bad JSON throws, and runCatching swallows the error, so load then
            // sees empty server fields. The activation code, device token and rules are never
            // seeded.
            runCatching {
                val json = context.assets.open("default_config.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
                val obj = JSONObject(json)
                // The asset's camelCase fields map onto the snake_case pref keys, and absent
                // fields get the same defaults that load uses.
                sp.edit()
                    .putString("api_base_url", obj.optString("apiBaseURL", DEFAULT_API_BASE))
                    .putString("server_ip", obj.optString("serverIP", ""))
                    .putInt("server_port", obj.optInt("serverPort", 443))
                    .putString("uuid", obj.optString("uuid", ""))
                    .putString("public_key", obj.optString("publicKey", ""))
                    .putString("short_id", obj.optString("shortId", ""))
                    .putString("sni", obj.optString("sni", "www.microsoft.com"))
                    .putString("quota_url", obj.optString("quotaURL", "$DEFAULT_API_BASE/api/quota"))
                    .putString("quota_token", obj.optString("quotaToken", ""))
                    .putString("mode", obj.optString("mode", "rule"))
                    .putBoolean("tun_enabled", obj.optBoolean("tunEnabled", true))
                    .apply()
            }
        }
    }

    fun save(context: Context) {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Rules are written as pattern and action-wire-value objects, the same shape load decodes.
        val arr = JSONArray()
        customRules.forEach { r ->
            arr.put(JSONObject().put("pattern", r.pattern).put("action", r.action.wireValue))
        }
        // Every field is written in one editor, and apply commits it to disk asynchronously.
        // bypassApps is stored as given, and load copies the set it reads back.
        sp.edit()
            .putString("api_base_url", apiBaseUrl)
            .putString("activation_code", activationCode)
            .putString("device_token", deviceToken)
            .putString("account_label", accountLabel)
            .putString("server_ip", serverIp)
            .putInt("server_port", serverPort)
            .putString("uuid", uuid)
            .putString("public_key", publicKey)
            .putString("short_id", shortId)
            .putString("sni", sni)
            .putString("quota_url", quotaUrl)
            .putString("quota_token", quotaToken)
            .putString("mode", mode.wireValue)
            .putBoolean("tun_enabled", tunEnabled)
            .putBoolean("allow_lan", allowLan)
            .putBoolean("bypass_apple_cn", bypassAppleCN)
            .putBoolean("block_quic", blockQuic)
            .putString("custom_rules", arr.toString())
            .putStringSet("bypass_apps", bypassApps)
            .apply()
    }
}
