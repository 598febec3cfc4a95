package com.lorravel.vpn

/** 返回空白的默认配置 */
fun AppConfig.Companion.loadOrEmpty(): AppConfig = AppConfig(
    server = "",
    port = 443,
    uuid = "",
    password = "",
    flow = "",
    sni = "www.microsoft.com",
    publicKey = "",
    shortId = "",
    proxyMode = ProxyMode.RULE,
    bypassLan = true
)
