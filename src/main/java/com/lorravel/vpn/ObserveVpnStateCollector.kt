/*
 * Renders each VpnUiState emission onto MainActivity's views: the power button, status, speeds,
 * latency label and error texts. When authVersion changes, it reloads the saved config before
 * anything else, so the later isActivated check sees the current auth.
 */
package com.lorravel.vpn

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.FlowCollector

class ObserveVpnStateCollector(
    private val activity: MainActivity
) : FlowCollector<VpnUiState> {
    override suspend fun emit(st: VpnUiState) {
        // authVersion 变化后，重新加载一份 currentConfig
        if (st.authVersion != activity.lastAuthVersion) {
            activity.lastAuthVersion = st.authVersion
            activity.currentConfig = AppConfig.load(activity)
            activity.syncConfigToUi()
        }

        // isBusy is checked first, so while busy the button is disabled and shows the busy label
        // whatever the connection state.
        activity.btnPower.isEnabled = !st.isBusy
        activity.btnPower.text = when {
            st.isBusy -> "连接中"
            st.isConnected -> "断开"
            else -> "开启"
        }
        activity.btnPower.strokeColor = ColorStateList.valueOf(
            ContextCompat.getColor(
                activity,
                if (st.isConnected) R.color.accent_green else R.color.border_subtle
            )
        )

        activity.tvStatus.text = st.statusText
        activity.tvUpSpeed.text = "↑ ${ByteFormatter.speed(st.upSpeed)}"
        activity.tvDownSpeed.text = "↓ ${ByteFormatter.speed(st.downSpeed)}"

        // Latency appears only when connected. A connected state with no measurement yet shows the
        // prompt text.
        activity.btnLatency.text = when {
            !st.isConnected -> "离线"
            st.latencyMs != null -> "${st.latencyMs} ms"
            else -> "测速"
        }

        if (!st.errorText.isNullOrBlank()) {
            activity.tvError.visibility = View.VISIBLE
            activity.tvError.text = st.errorText
            // The error is mirrored into the activation area only while not activated. A cleared
            // errorText hides tvError but leaves tvActivationError as it was.
            if (!activity.currentConfig.isActivated) {
                activity.tvActivationError.text = st.errorText
                activity.tvActivationError.visibility = View.VISIBLE
            }
        } else {
            activity.tvError.visibility = View.GONE
        }
    }
}
