/*
 * Drives the app's only screen: it loads the saved AppConfig into currentConfig and shows either
 * the activation panel or the main controls, depending on whether that config is activated. Every
 * user change goes through changeConfig. changeConfig replaces currentConfig, saves it, asks
 * TunnelService to reload when connected, and repaints the panel. Starting, stopping and reloading
 * the VPN never run here; they are sent as intents to TunnelService. The screen then follows the
 * shared VpnStateHolder state that it collects. Network calls run on Dispatchers.IO inside a
 * main-thread scope, and onDestroy cancels that scope.
 */
package com.lorravel.vpn

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.net.VpnService
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 主界面：激活面板 / 主控制面板，以及规则与设置对话框。
 */
class MainActivity : AppCompatActivity() {
    /**
     * SupervisorJob keeps one failed launch, such as a failing quota fetch, from cancelling the
     * whole scope, which would also end the state collector. Main is the default dispatcher, so
     * code after withContext can touch views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Starts as the blank config only so the property always has a value; onCreate replaces it
     * with the saved one before any view reads it. Dialog listeners and the companion helpers read
     * and write it directly.
     */
    var currentConfig: AppConfig = AppConfig.empty()
    var lastAuthVersion = 0

    /**
     * Bound in onCreate before any listener can run; they are public because tests such as
     * ActivationTest read and drive them.
     */
    lateinit var layoutActivation: View
    lateinit var etActivationCode: EditText
    lateinit var tvActivationError: TextView
    lateinit var btnActivate: Button
    lateinit var layoutMainControls: View
    lateinit var btnPower: MaterialButton
    lateinit var tvStatus: TextView
    lateinit var tvDeviceHint: TextView
    lateinit var tvError: TextView
    lateinit var tvUpSpeed: TextView
    lateinit var tvDownSpeed: TextView
    lateinit var tvQuotaUsed: TextView
    lateinit var tvQuotaRemaining: TextView
    lateinit var tvResetInfo: TextView
    lateinit var progressQuota: ProgressBar
    lateinit var btnModeRule: Button
    lateinit var btnModeGlobal: Button
    lateinit var btnLatency: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        layoutActivation = findViewById(R.id.layoutActivation)
        etActivationCode = findViewById(R.id.etActivationCode)
        tvActivationError = findViewById(R.id.tvActivationError)
        btnActivate = findViewById(R.id.btnActivate)
        layoutMainControls = findViewById(R.id.layoutMainControls)
        btnPower = findViewById(R.id.btnPower)
        tvStatus = findViewById(R.id.tvStatus)
        tvDeviceHint = findViewById(R.id.tvDeviceHint)
        tvError = findViewById(R.id.tvError)
        tvUpSpeed = findViewById(R.id.tvUpSpeed)
        tvDownSpeed = findViewById(R.id.tvDownSpeed)
        tvQuotaUsed = findViewById(R.id.tvQuotaUsed)
        tvQuotaRemaining = findViewById(R.id.tvQuotaRemaining)
        tvResetInfo = findViewById(R.id.tvResetInfo)
        progressQuota = findViewById(R.id.progressQuota)
        btnModeRule = findViewById(R.id.btnModeRule)
        btnModeGlobal = findViewById(R.id.btnModeGlobal)
        btnLatency = findViewById(R.id.btnLatency)

        // The config is loaded before syncConfigToUi, so the correct panel is shown from the
        // start.
        currentConfig = AppConfig.load(this)
        syncConfigToUi()

        btnActivate.setOnClickListener { activate() }
        findViewById<Button>(R.id.btnRefreshQuota).setOnClickListener { fetchQuota() }
        btnPower.setOnClickListener { togglePower() }
        // A mode button saves the new mode at once and, while connected, makes the service rebuild
        // and reload the core's config.
        btnModeRule.setOnClickListener { changeConfig { copy(mode = ProxyMode.RULE) } }
        btnModeGlobal.setOnClickListener { changeConfig { copy(mode = ProxyMode.GLOBAL) } }
        btnLatency.setOnClickListener { testLatency() }
        findViewById<Button>(R.id.btnRules).setOnClickListener { showRulesDialog() }
        findViewById<Button>(R.id.btnSettings).setOnClickListener { showSettingsDialog() }

        // The collector runs on Main for the activity's lifetime and ends with scope.cancel in
        // onDestroy.
        scope.launch { VpnStateHolder.state.collect(ObserveVpnStateCollector(this@MainActivity)) }
        // Only an activated account has a quota to fetch; ActivationTest relies on this launch to
        // find out that a 403 quota answer revokes a saved account.
        if (currentConfig.isActivated) fetchQuota()
    }

    override fun onDestroy() {
        // Cancelling first stops the collector and any quota, activation or latency job before the
        // views go away.
        scope.cancel()
        super.onDestroy()
    }

    /** 按激活状态切换面板，并刷新模式按钮与设备提示。 */
    fun syncConfigToUi() {
        val activated = currentConfig.isActivated
        layoutActivation.visibility = if (activated) View.GONE else View.VISIBLE
        layoutMainControls.visibility = if (activated) View.VISIBLE else View.GONE
        tvDeviceHint.text = "设备：${AuthClient.getDeviceName()}"
        // Exactly one mode button ends up selected, the one equal to currentConfig.mode; it gets
        // the accent tint and the other gets the subtle border tint. For example, mode GLOBAL
        // tints btnModeGlobal accent_blue.
        for ((btn, mode) in listOf(btnModeRule to ProxyMode.RULE, btnModeGlobal to ProxyMode.GLOBAL)) {
            btn.isSelected = currentConfig.mode == mode
            val color = if (btn.isSelected) R.color.accent_blue else R.color.border_subtle
            btn.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, color))
        }
    }

    fun fetchQuota() {
        // The config is captured on Main before the thread switch, so the IO job works on one
        // snapshot even if currentConfig changes meanwhile.
        val cfg = currentConfig
        scope.launch(Dispatchers.IO) { fetchQuotaBody(cfg, AuthClient.getDeviceId(this@MainActivity)) }
    }

    fun launchVpnService(action: String) {
        // Every VPN action is a startService call carrying an action string, and
        // TunnelService.onStartCommand dispatches on it.
        startService(Intent(this, TunnelService::class.java).setAction(action))
    }

    private fun activate() {
        // Disabling and relabelling the button first stops a second tap from starting a parallel
        // activation; ActivationTest checks that it is enabled again after a refused code.
        btnActivate.isEnabled = false
        btnActivate.text = "激活中…"
        // The raw text is passed on unchanged. ActivationTest sends " demo-1 " and expects DEMO-1
        // to be saved, and a blank code to show 请输入激活码.
        val code = etActivationCode.text.toString()
        scope.launch {
            val res = withContext(Dispatchers.IO) { AuthClient.activate(this@MainActivity, code, currentConfig) }
            applyActivationResult(res)
        }
    }

    private fun togglePower() {
        // While connected, the button only stops. Otherwise VpnService.prepare returns null if VPN
        // permission is already granted, or else the system consent intent, whose answer comes
        // back in onActivityResult.
        if (VpnStateHolder.state.value.isConnected) return launchVpnService(TunnelService.ACTION_STOP)
        val consent = VpnService.prepare(this)
        if (consent == null) launchVpnService(TunnelService.ACTION_START) else startActivityForResult(consent, REQUEST_VPN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the answer to REQUEST_VPN matters here; a refusal is reported through
        // VpnStateHolder instead of starting the service.
        if (requestCode != REQUEST_VPN) return
        if (resultCode == Activity.RESULT_OK) launchVpnService(TunnelService.ACTION_START)
        else VpnStateHolder.update(VpnPermissionStateUpdater)
    }

    private fun changeConfig(change: AppConfig.() -> AppConfig) {
        // The new value must be in currentConfig before saveAndReloadIfConnected, because that
        // helper saves currentConfig rather than taking the config as an argument.
        currentConfig = currentConfig.change()
        saveAndReloadIfConnected(this)
        syncConfigToUi()
    }

    private fun testLatency() {
        // Only a running core answers its controller, so nothing is measured while disconnected.
        if (!VpnStateHolder.state.value.isConnected) return
        scope.launch {
            val ms = withContext(Dispatchers.IO) {
                // Asks the core to time one request through the PROXY group with a 5000 ms limit.
                // A failed call, a non-2xx answer or a missing delay field gives null, and that
                // null is written as latencyMs too.
                coreApi("GET", "/proxies/PROXY/delay?timeout=5000&url=http%3A%2F%2Fcp.cloudflare.com%2Fgenerate_204")
                    ?.let { runCatching { JSONObject(it).getInt("delay") }.getOrNull() }
            }
            VpnStateHolder.update { it.copy(latencyMs = ms) }
        }
    }

    private fun showRulesDialog() {
        val v = LayoutInflater.from(this).inflate(R.layout.dialog_rules, null)
        val etRulePattern = v.findViewById<EditText>(R.id.etRulePattern)
        val btnRuleActionToggle = v.findViewById<Button>(R.id.btnRuleActionToggle)
        val llCustomRules = v.findViewById<LinearLayout>(R.id.llCustomRules)
        val llRecentConns = v.findViewById<LinearLayout>(R.id.llRecentConns)
        // The action for the next added rule is local to this dialog and starts as DIRECT; each
        // tap on the toggle flips it between DIRECT and PROXY.
        var action = CustomRuleAction.DIRECT
        btnRuleActionToggle.text = action.label
        btnRuleActionToggle.setOnClickListener {
            action = if (action == CustomRuleAction.DIRECT) CustomRuleAction.PROXY else CustomRuleAction.DIRECT
            btnRuleActionToggle.text = action.label
        }
        v.findViewById<Button>(R.id.btnAddRule).setOnClickListener {
            val pattern = RuleParser.normalizePattern(etRulePattern.text.toString())
            if (pattern.isEmpty()) {
                Toast.makeText(this, "请输入域名、kw:关键字或 IP/CIDR", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Like a tap in the recent connections: the new rule goes first and replaces its twin.
            changeConfig {
                // Twins are compared by normalized pattern, so the old rule goes whatever its
                // action. For example, adding example.com as PROXY over example.com DIRECT leaves
                // just the PROXY rule.
                copy(customRules = listOf(CustomRule(pattern, action)) +
                    customRules.filterNot { RuleParser.normalizePattern(it.pattern) == pattern })
            }
            etRulePattern.setText("")
            // The list is redrawn from currentConfig, so it shows the saved order with the new
            // rule on top.
            renderRulesList(llCustomRules, this)
        }
        v.findViewById<Button>(R.id.btnRefreshConns).setOnClickListener {
            // Both lists and the activity are handed over, so a tap on a recent connection can add
            // a rule and redraw the rules list; RulesTest expects such a tap to add a DIRECT rule.
            scope.launch(Dispatchers.IO) { loadRecentConnections(llRecentConns, llCustomRules, this@MainActivity) }
        }
        renderRulesList(llCustomRules, this)
        // The dialog has only a close button, because each change inside it is saved as it
        // happens.
        AlertDialog.Builder(this).setTitle("自定义规则").setView(v).setPositiveButton("关闭", null).show()
    }

    private fun showSettingsDialog() {
        val v = LayoutInflater.from(this).inflate(R.layout.dialog_settings, null)
        // c only supplies the initial texts and checkbox states; the listeners below read
        // currentConfig afresh.
        val c = currentConfig
        v.findViewById<TextView>(R.id.tvSettingAccount).text = "账号：${c.accountLabel}"
        v.findViewById<TextView>(R.id.tvSettingCode).text = "激活码：${c.maskedCode}"
        v.findViewById<TextView>(R.id.tvSettingServer).text = "服务器：${c.serverIp}:${c.serverPort}"
        v.findViewById<TextView>(R.id.tvSettingDevice).text =
            "设备：${AuthClient.getDeviceName()}（${AuthClient.getDeviceId(this)}）"
        v.findViewById<CheckBox>(R.id.cbBypassAppleCn).apply {
            isChecked = c.bypassAppleCN
            // Each toggle saves at once and reloads the core when connected; SettingsTest checks
            // that one click on cbBlockQuic removes the QUIC reject rule from the generated YAML.
            setOnCheckedChangeListener { _, on -> changeConfig { copy(bypassAppleCN = on) } }
        }
        v.findViewById<CheckBox>(R.id.cbBlockQuic).apply {
            isChecked = c.blockQuic
            setOnCheckedChangeListener { _, on -> changeConfig { copy(blockQuic = on) } }
        }
        val btnAllowLan = v.findViewById<Button>(R.id.btnAllowLan)
        // The label reads currentConfig rather than c, so it follows every toggle made while the
        // dialog is open.
        val showAllowLan = { btnAllowLan.text = if (currentConfig.allowLan) "允许局域网连接：开" else "允许局域网连接：关" }
        showAllowLan()
        btnAllowLan.setOnClickListener {
            changeConfig { copy(allowLan = !allowLan) }
            showAllowLan()
        }
        val btnBypassApps = v.findViewById<Button>(R.id.btnBypassApps)
        updateBypassBtnText(btnBypassApps, this)
        // The refresher is the picker's onSaved callback and runs only after a choice is saved
        // with OK.
        btnBypassApps.setOnClickListener { showBypassAppsPicker(BypassButtonRefresher(btnBypassApps, this)) }
        AlertDialog.Builder(this).setTitle("设置").setView(v).setPositiveButton("关闭", null).show()
    }

    private fun showBypassAppsPicker(onSaved: () -> Unit) {
        val pm = packageManager
        // The app's own package is left out because TunnelService always excludes it from the TUN
        // anyway. SettingsTest expects the labels in the order Bravo, Charlie, alpha.
        val apps = pm.getInstalledApplications(0).filter { it.packageName != packageName }
            .sortedWith(BypassAppsComparator(pm))
        // checked shares its indices with apps, and the item listener changes it in place. The set
        // is rebuilt from it only on OK, so Cancel leaves bypassApps as it was.
        val checked = BooleanArray(apps.size) { apps[it].packageName in currentConfig.bypassApps }
        AlertDialog.Builder(this)
            .setTitle("绕过 VPN 的应用")
            .setMultiChoiceItems(apps.map { pm.getApplicationLabel(it) }.toTypedArray(), checked) { _, i, on ->
                checked[i] = on
            }
            .setPositiveButton("确定") { _, _ ->
                changeConfig { copy(bypassApps = apps.filterIndexed { i, _ -> checked[i] }.map { it.packageName }.toSet()) }
                onSaved()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    companion object {
        /**
         * Ties the consent answer in onActivityResult to the request made by togglePower.
         */
        private const val REQUEST_VPN = 1

        /** 保存配置；已连接时让 VPN 服务重载核心。 */
        fun saveAndReloadIfConnected(activity: MainActivity) {
            // The save must come first, because a RELOAD makes TunnelService rebuild its YAML from
            // the saved config.
            activity.currentConfig.save(activity)
            if (VpnStateHolder.state.value.isConnected) activity.launchVpnService(TunnelService.ACTION_RELOAD)
        }

        /** 列出自定义规则，点击一行即删除该规则。 */
        fun renderRulesList(llCustomRules: LinearLayout, activity: MainActivity) {
            // Rows are rebuilt from scratch on every call, so they always mirror
            // currentConfig.customRules in order.
            llCustomRules.removeAllViews()
            for (rule in activity.currentConfig.customRules) {
                val tv = TextView(activity).apply {
                    text = "${rule.pattern}  (${rule.action.label})  [点此删除]"
                    textSize = 12f
                    setPadding(8, 10, 8, 10)
                    setOnClickListener {
                        // The minus removes the first rule equal to this one, same pattern and
                        // same action; the helper then saves and redraws the list itself.
                        activity.currentConfig = activity.currentConfig.copy(customRules = activity.currentConfig.customRules - rule)
                        saveAndReloadIfConnected(activity)
                        renderRulesList(llCustomRules, activity)
                    }
                }
                llCustomRules.addView(tv)
            }
        }

        fun updateBypassBtnText(btnBypassApps: Button, activity: MainActivity) {
            // Shows the number of chosen packages, for example 2 after picking two apps.
            btnBypassApps.text = "绕过 VPN 的应用：${activity.currentConfig.bypassApps.size} 个"
        }
    }
}
