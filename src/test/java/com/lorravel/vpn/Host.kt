package com.lorravel.vpn

import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** Android's TUN under Robolectric: establish() hands out a plain file, and left-out apps are recorded. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    /**
     * The Builder being shadowed, returned so the caller's chained calls keep working.
     */
    @RealObject
    lateinit var real: VpnService.Builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        // The package is recorded without checking that it exists, so connect's runCatching never
        // skips one here.
        disallowed += packageName
        return real
    }

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

    companion object {
        // Shared by every test in the process, which is why reset clears it.
        val disallowed = mutableSetOf<String>()
    }
}

/** The host's part under Robolectric: runs the main looper and starts the service for the intents the app sends. */
object Host {
    /**
     * One controller is reused for later intents, so TunnelService fields such as tun persist
     * between START and STOP.
     */
    private var service: ServiceController<TunnelService>? = null

    fun reset() {
        service = null
        ShadowTunBuilder.disallowed.clear()
        // Stops a core that an earlier test may have left running.
        mihomo.Core.stop()
        VpnStateHolder.state.value = VpnUiState()
    }

    /** Pumps until [done] holds or [ms] have passed; returns [done]. */
    fun waitFor(ms: Long = 8000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (true) {
            // idle runs every task already posted to the main looper, including coroutine
            // resumptions on Dispatchers.Main.
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                // Drains every startService intent recorded since the last pass, because
                // Robolectric does not start services by itself.
                val intent = shadowOf(app).nextStartedService ?: break
                val controller = service?.withIntent(intent)
                    ?: Robolectric.buildService(TunnelService::class.java, intent).create().also { service = it }
                // Calls onStartCommand with flags and startId both 0.
                controller.startCommand(0, 0)
            }
            // done is checked once more on return, so a condition that becomes true right at the
            // deadline still counts; with ms 0, exactly one pass is made.
            if (done() || System.currentTimeMillis() > end) return done()
            // The pause lets IO-dispatcher work progress between pumps.
            Thread.sleep(20)
        }
    }
}

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

/** Starts the app with an activated account, opens the dialog behind [button] and returns its views. */
fun openDialog(button: Int): Pair<MainActivity, android.view.View> {
    // Saved before the activity is built, so onCreate shows the main controls.
    activated().save(app)
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    a.findViewById<android.view.View>(button).performClick()
    // One pass with no waiting is enough for the dialog opened by the click to appear.
    Host.waitFor(0)
    // The newest dialog's decorView, through which the dialog's inflated layout can be searched by
    // id.
    return a to org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView
}

/** An activated account whose account server is [api]; its node is this machine. */
fun activated(api: String = "http://127.0.0.1:1") = AppConfig.load(app).copy(
    apiBaseUrl = api, activationCode = "DEMO-2026-0001", deviceToken = "token-1", accountLabel = "演示账号",
    serverIp = "127.0.0.1", serverPort = 1, uuid = "uuid-1", publicKey = "pk", shortId = "ab",
)

/** A local HTTP server answering each path with a fixed status and body. */
class FakeServer(port: Int = 0, routes: Map<String, Pair<Int, String>>) : AutoCloseable {
    // Port 0 lets the system pick a free port, and url and port report the one actually bound.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"
    val port get() = server.address.port

    init {
        server.createContext("/") { ex ->
            val (status, body) = routes[ex.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
            // sent.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
            ex.close()
        }
        server.start()
    }

    // stop(0) closes the server without waiting for open exchanges.
    override fun close() = server.stop(0)
}
