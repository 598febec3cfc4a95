/*
 * Drives MainActivity through a whole connection under Robolectric, against a local FakeServer and
 * the core's mixed port and controller. Each test saves an activated config that points at the
 * server, presses the power button and answers the VPN consent request. It then checks UI text,
 * the written config.yaml, the recorded connections and traffic sent through the proxy.
 * ShadowTunBuilder replaces the tunnel builder, so the excluded apps can be read back. Host.reset
 * runs before each test and again after it.
 */
package com.lorravel.vpn

import android.app.Activity
import android.view.View
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class VpnTest {
    // The node is the core's own controller port, so the latency test reaches a listening socket.
    private val granted = 200 to """{"ok":true,"device_token":"t-2","label":"L","node":{"server_ip":"127.0.0.1",
        "server_port":${MihomoConfigBuilder.API_PORT},"uuid":"u-2","public_key":"pk","short_id":"ab"}}"""

    @Before
    fun setUp() = Host.reset()

    @After
    fun tearDown() = Host.reset()

    /**
     * Shared body of each test. The server answers /api/verify with [verify] and /api/quota with
     * an empty 500. The saved config adds one PROXY rule for example.com and bypasses
     * com.example.bank, which the assertions look for. [then] runs inside use, so the server stays
     * up for every check and closes after them.
     */
    private fun connect(verify: Pair<Int, String>, grant: Boolean = true, then: (MainActivity, FakeServer) -> Unit) {
        FakeServer(routes = mapOf("/api/verify" to verify, "/api/quota" to (500 to ""))).use { server ->
            activated(server.url).copy(
                customRules = listOf(CustomRule("example.com", CustomRuleAction.PROXY)),
                bypassApps = setOf("com.example.bank"),
            ).save(app)
            val a = Robolectric.setupActivity(MainActivity::class.java)
            a.btnPower.performClick()
            // The power press starts the system consent activity for a result. Taking its intent
            // from the shadow and feeding a result back acts as the user's answer: RESULT_OK when
            // [grant] is true, otherwise RESULT_CANCELED.
            val consent = shadowOf(a).nextStartedActivityForResult.intent
            shadowOf(a).receiveResult(consent, if (grant) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            then(a, server)
        }
    }

    /**
     * Read anew on each call, so a polling wait can see the file change after a reload.
     */
    private fun yaml(a: MainActivity) = File(a.filesDir, "config.yaml").readText()

    /**
     * Fetches through the mixed port used as an HTTP proxy. runCatching keeps a failed fetch from
     * ending the test, because only its effects on speed and recorded connections are checked.
     */
    private fun throughProxy(url: String) = runCatching {
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", MihomoConfigBuilder.MIXED_PORT))
        URL(url).openConnection(proxy).getInputStream().use { it.readBytes() }
    }

    @Test
    fun connectFeedsSpeedsAndStopDisconnects() = connect(granted) { a, server ->
        assertTrue(Host.waitFor { a.tvStatus.text == "已连接" })
        assertEquals("断开", a.btnPower.text.toString())
        assertTrue(yaml(a).contains("mode: rule\n"))
        assertTrue(yaml(a).contains("  - DOMAIN-SUFFIX,example.com,PROXY\n"))
        // The app's own package is excluded along with the bypass app.
        assertEquals(setOf("com.example.bank", a.packageName), ShadowTunBuilder.disallowed)
        // t-2 is the device token in the granted reply, so this shows that the verify response was
        // stored.
        assertEquals("t-2", AppConfig.load(a).deviceToken)

        // Real traffic through the proxy must move the download speed off zero.
        throughProxy("${server.url}/api/verify")
        assertTrue(Host.waitFor { a.tvDownSpeed.text != "↓ 0 B/s" })

        // A second press disconnects, and the speed must return to zero.
        a.btnPower.performClick()
        assertTrue(Host.waitFor { a.btnPower.text == "开启" })
        assertFalse(VpnStateHolder.state.value.isConnected)
        assertEquals("↓ 0 B/s", a.tvDownSpeed.text.toString())
    }

    @Test
    fun refusedPermissionShowsTheError() = connect(granted, grant = false) { a, _ ->
        Host.waitFor(200)
        assertEquals("未授予 VPN 虚拟网卡权限", a.tvError.text.toString())
        assertEquals(View.VISIBLE, a.tvError.visibility)
        assertFalse(VpnStateHolder.state.value.isConnected)
    }

    /**
     * A 401 with ok false must drop the activation, return to the activation layout and show the
     * server's own error text.
     */
    @Test
    fun revokedAccountAtVerifyDoesNotConnect() = connect(401 to """{"ok":false,"error":"登录已失效"}""") { a, _ ->
        assertTrue(Host.waitFor { a.layoutActivation.visibility == View.VISIBLE })
        assertEquals("登录已失效", a.tvActivationError.text.toString())
        assertFalse(VpnStateHolder.state.value.isConnected)
        assertFalse(AppConfig.load(a).isActivated)
    }

    @Test
    fun modeSwitchReloadsTheCoreAndLatencyShows() = connect(granted) { a, server ->
        assertTrue(Host.waitFor { VpnStateHolder.state.value.isConnected })
        a.btnModeGlobal.performClick()
        assertTrue(Host.waitFor { yaml(a).contains("mode: global\n") })
        // In global mode the core sends even a loopback address to PROXY.
        assertTrue(Host.waitFor(3000) {
            throughProxy("${server.url}/api/quota")
            JSONObject(coreApi("GET", "/connections")!!).getJSONArray("connections")
                .getJSONObject(0).getJSONArray("chains").getString(0) == "PROXY"
        })

        // The node address is the controller's own port, so the latency test reaches a listening
        // socket and the button must show a value in ms.
        a.btnLatency.performClick()
        assertTrue(Host.waitFor { a.btnLatency.text.matches(Regex("\\d+ ms")) })
    }
}
