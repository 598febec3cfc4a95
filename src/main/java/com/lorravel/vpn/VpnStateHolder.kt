package com.lorravel.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-process store for the VPN state, observed by the UI (StateFlow).
 */
object VpnStateHolder {
    val state = MutableStateFlow(VpnUiState())

    fun update(transform: (VpnUiState) -> VpnUiState) {
        state.update(transform)
    }
}
