/*
 * Outcome of an activation or verification request, with the updated config on success.
 */
package com.lorravel.vpn

data class AuthResult(
    val ok: Boolean,
    val statusCode: Int,
    val error: String?,
    val updatedConfig: AppConfig? = null
)
