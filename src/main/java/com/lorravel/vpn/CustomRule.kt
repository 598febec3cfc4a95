/*
 * Turns one user rule into a Mihomo rule line, choosing keyword, IP-CIDR or domain-suffix form
 * from the normalized pattern. DIRECT keyword and domain rules also return a wildcard pattern.
 */
package com.lorravel.vpn

/**
 * 自定义规则行；[pattern] 可为域名、**kw:** 关键字或 IPv4/CIDR。
 * [toMihomoLines] 生成对应的 Mihomo 规则行；DIRECT 的域类规则另附一条 fake-ip 匹配项。
 */
data class CustomRule(
    val pattern: String,
    val action: CustomRuleAction
) {
    /**
     * @return (主规则行, DIRECT 域类规则的额外 fake-ip 匹配项)；模式为空时返回 null
     */
    fun toMihomoLines(): Pair<String, String?>? {
        val p = RuleParser.normalizePattern(pattern)
        if (p.isEmpty()) return null
        return when {
            // The kw: prefix is checked first, so "kw:" followed by an address becomes a keyword
            // rule, not an IP rule.
            p.startsWith("kw:") -> {
                val k = p.removePrefix("kw:")
                if (k.isEmpty()) return null
                val extra = if (action == CustomRuleAction.DIRECT) "*${k}*" else null
                "DOMAIN-KEYWORD,$k,${action.wireValue}" to extra
            }
            RuleParser.isIPv4OrCIDR(p) -> {
                val cidr = if (p.contains('/')) p else "$p/32"
                "IP-CIDR,$cidr,${action.wireValue},no-resolve" to null
            }
            else -> {
                // For a DIRECT domain p, the extra pattern is "*.p"; other actions return no extra
                // pattern.
                val extra = if (action == CustomRuleAction.DIRECT) "*.${p}" else null
                "DOMAIN-SUFFIX,$p,${action.wireValue}" to extra
            }
        }
    }
}
