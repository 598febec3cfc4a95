package com.lorravel.vpn

/** Immutable snapshot of the VPN state shown in the UI. */
data class VpnUiState(
    val isConnected: Boolean = false,
    val isBusy: Boolean = false,
    val statusText: String = "",
    val upSpeed: Long = 0L,
    val downSpeed: Long = 0L,
    val latencyMs: Int? = null,
    val errorText: String? = null,
    val authVersion: Int = 0,
)
