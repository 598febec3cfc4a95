/*
 * Sends activation and verification requests as JSON POSTs to the configured API base URL,
 * identifying the device by an ANDROID_ID-derived id or a persisted random one. activate and
 * verify build different request bodies, and both hand off to postAuth, which sends the request
 * and, on success, copies the server's account and node fields into a new AppConfig. Failures come
 * back as an AuthResult with ok false rather than as exceptions, so callers must check ok and use
 * updatedConfig only when it is set.
 */
package com.lorravel.vpn

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * 鉴权 HTTP 客户端，基于 [HttpURLConnection] 与 [org.json]。
 */
object AuthClient {
    private const val PREF_NAME = "skyline_prefs"
    /**
     * An ANDROID_ID equal to this value is treated like a missing one and replaced by the fallback
     * id.
     */
    private const val BROKEN_ANDROID_ID_PLACEHOLDER = "9774d56d682e549c"

    /** 获取设备唯一标识（基于 ANDROID_ID，前缀 and_）。不可用时返回持久化的备用标识。 */
    fun getDeviceId(context: Context): String {
        // An exception from the lookup becomes null, and null or whitespace becomes an empty
        // string, so the check below handles all three cases the same way.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim().orEmpty()

        return if (androidId.isEmpty() || androidId == BROKEN_ANDROID_ID_PLACEHOLDER) {
            getFallbackDeviceId(context)
        } else {
            "and_$androidId"
        }
    }

    /**
     * The random id is generated once and stored in preferences, so later calls return the same
     * value instead of a new UUID.
     */
    private fun getFallbackDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val cached = prefs.getString("fallback_device_id", null)
        if (!cached.isNullOrBlank()) return cached

        val generated = "and_${UUID.randomUUID()}"
        prefs.edit().putString("fallback_device_id", generated).apply()
        return generated
    }

    /** 设备显示名称（厂商 + 型号）。 */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        // Blank parts are dropped before joining, so an empty manufacturer yields just the model,
        // and if both are empty the fixed default label is returned.
        return listOf(manufacturer, model).filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { "Android 设备" }
    }

    /** 激活。成功后返回写入账号字段的 [AppConfig] 副本。 */
    fun activate(context: Context, rawCode: String, current: AppConfig): AuthResult {
        // Trimming and upper-casing mean " abc-1 " is sent as "ABC-1", and that same normalized
        // code is what postAuth stores in the updated config.
        val code = rawCode.trim().uppercase(Locale.US)
        // An empty code fails locally with status 400 and makes no network call.
        if (code.isEmpty()) return AuthResult(false, 400, "请输入激活码")
        val body = JSONObject()
            .put("code", code)
            .put("device_id", getDeviceId(context))
            .put("device_name", getDeviceName())
            .put("platform", "android")
        return postAuth("${current.resolvedApiBaseUrl()}/api/activate", body, current, code)
    }

    /** 校验当前激活状态。 */
    fun verify(context: Context, current: AppConfig): AuthResult {
        val body = JSONObject()
            .put("code", current.activationCode)
            .put("device_id", getDeviceId(context))
            .put("device_token", current.deviceToken)
        // Verification resends the stored code and token, and passes the stored code through, so a
        // successful verify leaves activationCode unchanged.
        return postAuth("${current.resolvedApiBaseUrl()}/api/verify", body, current, current.activationCode)
    }

    private fun postAuth(
        endpoint: String,
        body: JSONObject,
        current: AppConfig,
        code: String
    ): AuthResult {
        return try {
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 6000
                readTimeout = 6000
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val statusCode = connection.responseCode
            // The error stream may be null; that becomes an empty body, and an unparseable body
            // becomes an empty JSON object, so the checks below still run.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())

            // Only status exactly 200 with ok true succeeds, so a 201 is still a failure; the
            // server's error text is used when it is non-blank.
            if (statusCode != 200 || !json.optBoolean("ok", false)) {
                val err = json.optString("error", "").ifBlank { "鉴权失败（状态码 $statusCode）" }
                return AuthResult(false, statusCode, err, null)
            }

            // A success reply without a node object is reported as status 500, even though the
            // HTTP status was 200.
            val node = json.optJSONObject("node")
                ?: return AuthResult(false, 500, "服务器未返回节点配置", null)

            // Missing fields fall back differently: token, label and server IP keep current
            // values, the port becomes 443, uuid, key and short id become empty, the SNI gets a
            // fixed host, and the quota URL becomes the API base plus /api/quota. A blank token in
            // the reply keeps the current one.
            val updated = current.copy(
                activationCode = code,
                deviceToken = json.optString("device_token", "").ifBlank { current.deviceToken },
                accountLabel = json.optString("label", current.accountLabel),
                serverIp = node.optString("server_ip", current.serverIp),
                serverPort = node.optInt("server_port", 443),
                uuid = node.optString("uuid", ""),
                publicKey = node.optString("public_key", ""),
                shortId = node.optString("short_id", ""),
                sni = node.optString("sni", "www.microsoft.com"),
                quotaUrl = node.optString("quota_url", "").ifBlank { "${current.resolvedApiBaseUrl()}/api/quota" },
            )
            AuthResult(true, 200, null, updated)
        } catch (e: Exception) {
            // Any exception, including a malformed URL or a timeout after 6000 ms, is reported
            // with status 0 to mark that no HTTP result was obtained.
            AuthResult(false, 0, "无法连接鉴权服务器，请检查网络", null)
        }
    }
}
