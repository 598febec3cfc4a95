/*
 * Drives the settings dialog for an activated account. It checks the account texts, and that the
 * QUIC and LAN toggles are saved and reach the generated YAML. It also checks that the bypass-apps
 * picker lists installed apps in the expected label order and saves the chosen package names.
 */
package com.lorravel.vpn

import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The UDP port 443 reject rule, present in the YAML while blockQuic is on, which is its
     * default here.
     */
    private val quicRule = "AND,((NETWORK,UDP),(DST-PORT,443)),REJECT"

    @Before
    fun setUp() = Host.reset()

    @Test
    fun settingsShowTheAccountAndSaveEachChange() {
        val (a, d) = openDialog(R.id.btnSettings)
        assertEquals("账号：演示账号", d.findViewById<TextView>(R.id.tvSettingAccount).text.toString())
        // DEMO-2026-0001 from activated() is expected to show as DEMO****0001.
        assertEquals("激活码：DEMO****0001", d.findViewById<TextView>(R.id.tvSettingCode).text.toString())
        assertTrue(MihomoConfigBuilder.buildYaml(AppConfig.load(a)).contains(quicRule))
        d.findViewById<View>(R.id.cbBlockQuic).performClick()
        assertFalse(MihomoConfigBuilder.buildYaml(AppConfig.load(a)).contains(quicRule))
        d.findViewById<View>(R.id.btnAllowLan).performClick()
        assertTrue(AppConfig.load(a).allowLan)
    }

    @Test
    fun bypassAppsAreListedInLabelOrderAndSaved() {
        // The labels differ in case, so the order check also covers how upper and lower case sort.
        for ((pkg, label) in listOf("com.c" to "Charlie", "com.a" to "alpha", "com.b" to "Bravo")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
        val (a, d) = openDialog(R.id.btnSettings)
        d.findViewById<View>(R.id.btnBypassApps).performClick()
        Host.waitFor(0)
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        val list = picker.listView
        // Bravo and Charlie come before alpha, so upper-case labels sort ahead of lower-case ones.
        assertEquals(listOf("Bravo", "Charlie", "alpha"), (0 until list.count).map { list.adapter.getItem(it).toString() })
        // Positions 0 and 2 are Bravo and alpha, so com.b and com.a are saved.
        list.performItemClick(null, 0, 0)
        list.performItemClick(null, 2, 2)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitFor(0)
        assertEquals(setOf("com.b", "com.a"), AppConfig.load(a).bypassApps)
        // The settings button text is updated by the picker's onSaved callback.
        assertEquals("绕过 VPN 的应用：2 个", d.findViewById<Button>(R.id.btnBypassApps).text.toString())
    }
}
