package com.lorravel.vpn

/**
 * 活动连接展示项。
 */
data class ActiveConnectionItem(
    val host: String,
    val rule: String,
    val chain: String
)
