package com.lorravel.vpn

/** 返回空白的默认配置 */
fun AppConfig.Companion.empty(): AppConfig = AppConfig(
    serverIp = "",
    serverPort = 443,
    uuid = "",
    sni = "www.microsoft.com",
    publicKey = "",
    shortId = "",
    quotaUrl = "",
    quotaToken = "",
    mode = ProxyMode.RULE,
    tunEnabled = true
)
