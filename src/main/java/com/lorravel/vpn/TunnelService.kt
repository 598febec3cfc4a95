/*
 * Runs the VPN as an Android VpnService. Each START, STOP or RELOAD intent, and the system's
 * revoke, is queued on a one-at-a-time IO scope, so these steps never overlap. connect verifies
 * the account, saves the refreshed config, writes the core's YAML, opens the TUN and starts
 * mihomo.Core on its descriptor, then starts a one-second traffic poller; disconnect undoes this.
 * Progress and errors reach the screen only through VpnStateHolder, and coreApi is the loopback
 * HTTP client that this service and MainActivity share.
 */
package com.lorravel.vpn

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * VPN 服务：校验激活、写入核心配置、建立 TUN 并启动路由核心；断开时全部关闭。
 */
class TunnelService : VpnService() {
    // Actions run one at a time, in the order they arrive.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * Holds a value only while the TUN is open; connect and reload treat it as the connected flag.
     */
    private var tun: ParcelFileDescriptor? = null
    private var poller: Job? = null
    /**
     * Always filesDir/config.yaml, and the same path is handed to the core both at start and at
     * reload.
     */
    private val yamlFile get() = File(filesDir, "config.yaml")

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> scope.launch { connect() }
            ACTION_STOP -> scope.launch { disconnect() }
            ACTION_RELOAD -> scope.launch { reload() }
        }
        // With START_NOT_STICKY, a killed service is not restarted with a null intent; a null or
        // unknown action does nothing here anyway.
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // Teardown after the system revokes the VPN is the same as a STOP and queues behind any
        // running action.
        scope.launch { disconnect() }
    }

    private fun connect() {
        // A second START while a TUN is open is ignored.
        if (tun != null) return
        VpnStateHolder.update { it.copy(isBusy = true, statusText = "正在校验激活…", errorText = null) }
        val current = AppConfig.load(this)
        // Every connect checks with the server first, and the node to use comes from
        // res.updatedConfig rather than the saved copy.
        val res = AuthClient.verify(this, current)
        val config = res.updatedConfig
        if (!res.ok || config == null) {
            // 401 / 403: the account was revoked, so the screen goes back to activation.
            val revoked = res.statusCode == 401 || res.statusCode == 403
            if (revoked) current.clearAuth().save(this)
            // Bumping authVersion signals that the saved credentials changed; a plain failure,
            // such as a network error, keeps it as it was.
            VpnStateHolder.update {
                it.copy(isBusy = false, statusText = "未连接", errorText = res.error,
                    authVersion = if (revoked) it.authVersion + 1 else it.authVersion)
            }
            return
        }
        config.save(this)
        // Success also bumps authVersion, because the verified config was just saved over the old
        // one.
        VpnStateHolder.update { it.copy(statusText = "正在连接…", authVersion = it.authVersion + 1) }
        try {
            yamlFile.writeText(MihomoConfigBuilder.buildYaml(config))
            val builder = Builder()
                .setSession(getString(R.string.app_name))
                .setMtu(9000)
                .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDnsServer(InetAddress.getByName("172.19.0.2"))
            // The core's own traffic must not loop back into the TUN.
            for (pkg in config.bypassApps + packageName) runCatching { builder.addDisallowedApplication(pkg) }
            // establish gives null when the VPN is not prepared, which becomes an exception
            // handled by the catch below.
            val fd = builder.establish() ?: error("无法建立虚拟网卡")
            tun = fd
            // tun is stored before the core starts, so the catch can close the descriptor if start
            // throws.
            mihomo.Core.start(yamlFile.path, fd.fd)
        } catch (e: Exception) {
            tun?.close()
            tun = null
            VpnStateHolder.update { it.copy(isBusy = false, statusText = "未连接", errorText = "连接失败：${e.message}") }
            return
        }
        VpnStateHolder.update { it.copy(isConnected = true, isBusy = false, statusText = "已连接", errorText = null) }
        // Dispatchers.IO replaces the one-slot dispatcher for this job, so the endless poll and
        // its blocking HTTP calls do not hold up later actions.
        poller = scope.launch(Dispatchers.IO) { pollTraffic() }
    }

    private suspend fun disconnect() {
        // The poller is stopped first, so it makes no more calls to a stopping core and cannot
        // overwrite the zero speeds set below.
        poller?.cancelAndJoin()
        poller = null
        mihomo.Core.stop()
        tun?.close()
        tun = null
        VpnStateHolder.update {
            it.copy(isConnected = false, isBusy = false, statusText = "未连接", upSpeed = 0L, downSpeed = 0L, latencyMs = null)
        }
        stopSelf()
    }

    private fun reload() {
        // Without a TUN no core is running to reload; the next START reads the saved config
        // anyway.
        if (tun == null) return
        yamlFile.writeText(MihomoConfigBuilder.buildYaml(AppConfig.load(this)))
        // Points the core's controller at the freshly written file; a failed call returns null and
        // is ignored.
        coreApi("PUT", "/configs?force=true", JSONObject().put("path", yamlFile.path).toString())
    }

    /** Once a second, the change in the core's upload / download totals becomes the speeds. */
    private suspend fun pollTraffic() {
        // If the first poll reads totals of 5000 up and 12000 down, the first speeds are 5000 and
        // 12000; after that, each second's totals minus the previous ones give bytes per second.
        var last = 0L to 0L // the core starts counting from zero
        while (true) {
            val totals = coreApi("GET", "/connections")
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?.let { it.optLong("uploadTotal") to it.optLong("downloadTotal") }
            // A failed or unreadable poll leaves last unchanged, so the next good poll's
            // difference covers two seconds.
            if (totals != null) {
                val prev = last
                VpnStateHolder.update { it.copy(upSpeed = totals.first - prev.first, downSpeed = totals.second - prev.second) }
                last = totals
            }
            delay(1000)
        }
    }

    companion object {
        const val ACTION_START = "com.lorravel.vpn.START"
        const val ACTION_STOP = "com.lorravel.vpn.STOP"
        const val ACTION_RELOAD = "com.lorravel.vpn.RELOAD"
    }
}

/** One call to the core's external controller; the body of a 2xx answer, otherwise null. */
fun coreApi(method: String, path: String, body: String? = null): String? = runCatching {
    // The port must match the controller port that MihomoConfigBuilder writes into the YAML, and
    // only loopback is contacted.
    val conn = URL("http://127.0.0.1:${MihomoConfigBuilder.API_PORT}$path").openConnection() as HttpURLConnection
    conn.requestMethod = method
    conn.connectTimeout = 3000
    conn.readTimeout = 8000
    if (body != null) {
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
    }
    // Non-2xx bodies are dropped, and any exception while connecting, writing or reading also ends
    // as null through runCatching.
    if (conn.responseCode !in 200..299) null.also { conn.disconnect() } else conn.inputStream.bufferedReader().use { it.readText() }
}.getOrNull()
