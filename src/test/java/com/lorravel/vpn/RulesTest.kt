/*
 * Follows custom rules from the dialog into the generated core config. Added rules are normalized,
 * de-duplicated and removable, and keyword, CIDR and bare-IP rules become the expected rule lines.
 * A tap on a recent connection adds a DIRECT rule, and vless links are accepted only with REALITY
 * parameters. Dialog tests use openDialog for an activated account and read results back with
 * AppConfig.load, so they check what was saved, not only what is shown.
 */
package com.lorravel.vpn

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.lorravel.vpn.CustomRuleAction.DIRECT
import com.lorravel.vpn.CustomRuleAction.PROXY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before
    fun setUp() = Host.reset()

    @Test
    fun rulesAreAddedNormalizedAndRemovedInTheDialog() {
        val (a, d) = openDialog(R.id.btnRules)
        val list = d.findViewById<LinearLayout>(R.id.llCustomRules)
        fun add(pattern: String) {
            d.findViewById<EditText>(R.id.etRulePattern).setText(pattern)
            d.findViewById<View>(R.id.btnAddRule).performClick()
        }
        // This input normalizes to nothing, so no rule is added and the list stays empty.
        add(" *. ")
        assertEquals(0, list.childCount)
        add("https://Example.com:8080/x")
        assertEquals(listOf(CustomRule("example.com", DIRECT)), AppConfig.load(a).customRules)
        assertEquals(1, list.childCount)
        val yaml = MihomoConfigBuilder.buildYaml(AppConfig.load(a))
        // One domain rule yields a DOMAIN-SUFFIX rule line and also a quoted *.example.com list
        // entry in the YAML.
        assertTrue(yaml.contains("  - DOMAIN-SUFFIX,example.com,DIRECT\n"))
        assertTrue(yaml.contains("    - \"*.example.com\"\n"))

        // Switching the action to PROXY and adding the same domain replaces the DIRECT rule
        // instead of adding a second one.
        d.findViewById<View>(R.id.btnRuleActionToggle).performClick()
        add("example.com")
        assertEquals(listOf(CustomRule("example.com", PROXY)), AppConfig.load(a).customRules)
        // Tapping a row deletes its rule, both from the list and from the saved config.
        list.getChildAt(0).performClick()
        assertEquals(0, list.childCount)
        assertEquals(emptyList<CustomRule>(), AppConfig.load(a).customRules)
    }

    @Test
    fun keywordCidrAndServerRules() {
        // toMihomoLines gives a rule line plus an optional second entry: kw: becomes
        // DOMAIN-KEYWORD with *video*, a CIDR gets no-resolve and no second entry, and a bare IP
        // is widened to /32.
        assertEquals("DOMAIN-KEYWORD,video,DIRECT" to "*video*", CustomRule("kw:video", DIRECT).toMihomoLines())
        assertEquals("IP-CIDR,10.0.0.0/8,PROXY,no-resolve" to null, CustomRule("10.0.0.0/8", PROXY).toMihomoLines())
        assertEquals("IP-CIDR,1.2.3.4/32,DIRECT,no-resolve" to null, CustomRule("1.2.3.4", DIRECT).toMihomoLines())
        assertTrue(MihomoConfigBuilder.buildYaml(activated()).contains("  - IP-CIDR,127.0.0.1/32,DIRECT,no-resolve\n"))
    }

    @Test
    fun recentConnectionsListHostsAndATapAddsADirectRule() {
        // Four connections: a.com twice, one with an empty host but an IP, and one without host or
        // IP. Two rows are expected, so the duplicate host and the empty entry are dropped.
        val body = """{"connections":[{"metadata":{"host":"a.com"},"chains":["PROXY"]},{"metadata":{"host":"a.com"}},
            {"metadata":{"host":"","destinationIP":"1.2.3.4"},"chains":["DIRECT"]},{"metadata":{}}]}"""
        // The FakeServer on API_PORT stands in for the core's controller, so no core is needed.
        FakeServer(MihomoConfigBuilder.API_PORT, mapOf("/connections" to (200 to body))).use {
            val (a, d) = openDialog(R.id.btnRules)
            d.findViewById<View>(R.id.btnRefreshConns).performClick()
            val conns = d.findViewById<LinearLayout>(R.id.llRecentConns)
            assertTrue(Host.waitFor { conns.childCount == 2 })
            // Row 0 is a.com, and a tap saves it as a DIRECT rule even though that connection went
            // through PROXY.
            conns.getChildAt(0).performClick()
            assertEquals(listOf(CustomRule("a.com", DIRECT)), AppConfig.load(a).customRules)
            assertEquals(1, d.findViewById<LinearLayout>(R.id.llCustomRules).childCount)
        }
    }

    @Test
    fun vlessLinksNeedARealityKey() {
        assertEquals(
            ParsedVless("h.example", 8443, "uid", "KEY", "ab", "sni.example"),
            RuleParser.parseVlessUrl("vless://uid@h.example:8443?security=reality&pbk=KEY&sid=ab&sni=sni.example#x"),
        )
        // A tls link without a pbk key is rejected with null.
        assertNull(RuleParser.parseVlessUrl("vless://uid@h.example:8443?security=tls&sni=s"))
    }
}
