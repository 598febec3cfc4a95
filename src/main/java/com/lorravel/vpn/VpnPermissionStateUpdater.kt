/*
 * Maps a VpnUiState to a copy that differs only in errorText.
 */
package com.lorravel.vpn

/** VPN 权限被拒时的状态更新 */
object VpnPermissionStateUpdater : (VpnUiState) -> VpnUiState {
    override fun invoke(state: VpnUiState): VpnUiState = state.copy(
        errorText = "未授予 VPN 虚拟网卡权限"
    )
}
