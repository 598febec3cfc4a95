/*
 * Exercises activation end to end under Robolectric. Each test points the saved apiBaseUrl at a
 * FakeServer with canned answers, launches MainActivity and drives its views. Host.waitFor then
 * pumps the main looper until the expected text appears. The tests cover a successful activation
 * with quota display and saved credentials, blank and refused codes, a quota answer that revokes a
 * saved account, and the error results of AuthClient.verify.
 */
package com.lorravel.vpn

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    /**
     * The node fields of a successful answer; the test expects the uuid u-1 to end up in the saved
     * config.
     */
    private val node = """{"server_ip":"127.0.0.1","server_port":443,"uuid":"u-1","public_key":"pk","short_id":"ab"}"""

    @Before
    fun setUp() = Host.reset()

    private fun launch(server: FakeServer): MainActivity {
        // The server URL must be saved before the activity starts, because onCreate loads the
        // config only once.
        AppConfig.load(app).copy(apiBaseUrl = server.url).save(app)
        return Robolectric.setupActivity(MainActivity::class.java)
    }

    private fun MainActivity.activate(code: String) {
        etActivationCode.setText(code)
        btnActivate.performClick()
    }

    @Test
    fun activationShowsMainControlsAndQuota() {
        val quota = """{"quota_bytes":1000,"used_bytes":250,"remaining_bytes":750,"reset_day":4,"days_remaining":9}"""
        FakeServer(routes = mapOf(
            "/api/activate" to (200 to """{"ok":true,"device_token":"t-9","label":"L","node":$node}"""),
            "/api/quota" to (200 to quota),
        )).use { server ->
            val a = launch(server)
            a.activate(" demo-1 ")
            assertTrue(Host.waitFor { a.tvQuotaUsed.text == "已用 250 B" })
            assertEquals(View.VISIBLE, a.layoutMainControls.visibility)
            // For 250 of 1000 bytes used, the bar is expected to stand at 250.
            assertEquals(250, a.progressQuota.progress)
            assertEquals("每月 4 日重置 · 剩 9 天", a.tvResetInfo.text.toString())
            val saved = AppConfig.load(a)
            // The code is expected to be trimmed and upper-cased, and the token and uuid to come
            // from the activate answer.
            assertEquals(listOf("DEMO-1", "t-9", "u-1"), listOf(saved.activationCode, saved.deviceToken, saved.uuid))
        }
    }

    @Test
    fun emptyOrRefusedCodeShowsTheError() {
        FakeServer(routes = mapOf("/api/activate" to (404 to """{"ok":false,"error":"激活码不存在"}"""))).use { server ->
            val a = launch(server)
            // Spaces alone count as no code and get the local message rather than the server's 404
            // text.
            a.activate("  ")
            assertTrue(Host.waitFor { a.tvActivationError.text == "请输入激活码" })
            a.activate("bad")
            assertTrue(Host.waitFor { a.tvActivationError.text == "激活码不存在" })
            // After a refusal, the button is usable again and the activation panel stays visible.
            assertTrue(a.btnActivate.isEnabled)
            assertEquals(View.VISIBLE, a.layoutActivation.visibility)
        }
    }

    @Test
    fun revokedQuotaClearsTheAccount() {
        FakeServer(routes = mapOf("/api/quota" to (403 to """{"ok":false,"error":"激活码已被停用"}"""))).use { server ->
            activated(server.url).save(app)
            val a = Robolectric.setupActivity(MainActivity::class.java)
            assertTrue(Host.waitFor { a.tvActivationError.text == "激活码已被停用" })
            assertEquals(View.VISIBLE, a.layoutActivation.visibility)
            assertFalse(AppConfig.load(a).isActivated)
        }
    }

    @Test
    fun authClientErrorPaths() {
        FakeServer(routes = mapOf(
            "/a/api/verify" to (500 to ""),
            "/b/api/verify" to (200 to """{"ok":false,"error":"设备不符"}"""),
            "/c/api/verify" to (200 to """{"ok":true}"""),
        )).use { server ->
            fun verify(base: String) = AuthClient.verify(app, activated(base)).let { Triple(it.ok, it.statusCode, it.error) }
            assertEquals(Triple(false, 500, "鉴权失败（状态码 500）"), verify("${server.url}/a"))
            assertEquals(Triple(false, 200, "设备不符"), verify("${server.url}/b"))
            // ok true without a node is still a failure, reported with statusCode 500.
            assertEquals(Triple(false, 500, "服务器未返回节点配置"), verify("${server.url}/c"))
            // Nothing listens on loopback port 1, so the connection fails and statusCode stays 0.
            assertEquals(Triple(false, 0, "无法连接鉴权服务器，请检查网络"), verify("http://127.0.0.1:1"))
        }
    }
}
