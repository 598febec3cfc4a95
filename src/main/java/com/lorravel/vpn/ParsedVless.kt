package com.lorravel.vpn

/**
 * A parsed `vless://` REALITY share link.
 *
 *   vless://<uuid>@<host>:<port>?security=reality&pbk=<pubkey>&sid=<short_id>&
 *            sni=<server_name>&type=tcp&flow=xtls-rprx-vision&fp=chrome#label
 */
data class ParsedVless(
    val server: String,
    val port: Int,
    val uuid: String,
    val pbk: String,       // REALITY public key (required)
    val sid: String,       // REALITY short id (may be empty)
    val sni: String,       // camouflage host (defaults to www.microsoft.com)
)
