/*
 * Applies an activation response: on success it stores and saves the returned config, clears the
 * code and errors, refreshes the UI and fetches quota; otherwise it shows the error.
 */
package com.lorravel.vpn

import android.view.View

fun MainActivity.applyActivationResult(res: AuthResult) {
    // Runs on both outcomes, restoring the button before branching.
    btnActivate.isEnabled = true
    btnActivate.text = "激活并登录"
    if (res.ok && res.updatedConfig != null) {
        currentConfig = res.updatedConfig
        currentConfig.save(this)
        etActivationCode.setText("")
        tvActivationError.visibility = View.GONE
        VpnStateHolder.update { it.copy(errorText = null) }
        syncConfigToUi()
        fetchQuota()
    } else {
        tvActivationError.text = res.error ?: "激活失败"
        tvActivationError.visibility = View.VISIBLE
    }
}
