/*
 * Builds the YAML configuration text for a rule-based proxy core from an AppConfig and holds no
 * state between calls. buildYaml first collects a fake-IP filter list and an ordered rule list,
 * then writes every section in one buildString pass. Custom rules come first, then fixed local and
 * private bypasses, then the catch-all rule. The port constants are the same values written into
 * the listener settings, so other code that reads them stays in step with the YAML.
 */
package com.lorravel.vpn

object MihomoConfigBuilder {
    /**
     * These four ports feed the mixed and socks listeners, the DNS listen address and the
     * loopback-only external controller.
     */
    const val MIXED_PORT = 17890
    const val SOCKS_PORT = 17891
    const val DNS_PORT = 1053
    const val API_PORT = 19090

    fun buildYaml(config: AppConfig): String {
        // Domains that match this list get real DNS answers instead of addresses from the fake-IP
        // range. The list is made mutable so custom rules can add entries later.
        val fakeIpFilter = buildList {
            add("*.lan")
            add("*.local")
            add("*.localhost")
            add("localhost.ptlogin2.qq.com")
            add("localhost.sec.qq.com")
            add("time.*.com")
            add("ntp.*.com")
            add("*.ntp.org.cn")
            add("stun.*.*")
            add("stun.*.*.*")
            add("*.msftconnecttest.com")
            add("*.msftncsi.com")
            add("captive.apple.com")
            add("connectivitycheck.gstatic.com")
            add("geosite:private")
            add("geosite:cn")
            if (config.bypassAppleCN) add("geosite:apple-cn")
        }.toMutableList()
        val customRuleLines = mutableListOf<String>()

        // This rule is added before any user rule, so it wins over every later rule, since rules
        // are matched top to bottom.
        if (config.blockQuic) {
            customRuleLines += "AND,((NETWORK,UDP),(DST-PORT,443)),REJECT"
        }

        // toMihomoLines returns null for rules to skip, otherwise a pair. For example, a pair of
        // ("R", "d") adds R to the rules and d to the fake-IP filter, while ("R", null) adds only
        // R.
        config.customRules.forEach { rule ->
            val line = rule.toMihomoLines() ?: return@forEach
            customRuleLines += line.first
            line.second?.let(fakeIpFilter::add)
        }

        // 默认服务器时额外加入 CF 与 HY2 备用节点
        val useFallbackGroup = config.serverIp == "203.0.113.10" &&
            config.serverPort == 443

        // Order matters because the first matching rule applies. MATCH,PROXY must stay last, since
        // any rule after it would never be reached.
        val rules = buildList {
            addAll(customRuleLines)
            add("IP-CIDR,127.0.0.0/8,DIRECT,no-resolve")
            add("IP-CIDR,10.0.0.0/8,DIRECT,no-resolve")
            add("IP-CIDR,172.16.0.0/12,DIRECT,no-resolve")
            add("IP-CIDR,192.168.0.0/16,DIRECT,no-resolve")
            add("IP-CIDR,100.64.0.0/10,DIRECT,no-resolve")
            add("IP-CIDR6,2400::/12,DIRECT,no-resolve")
            add("DOMAIN-SUFFIX,ctobsnssdk.com,DIRECT")
            add("GEOSITE,private,DIRECT")
            if (config.bypassAppleCN) add("GEOSITE,apple-cn,DIRECT")
            // VPS IP 直连保护
            // serverIp 为 IPv4 时，通过 IP-CIDR 精确匹配（排在后面的 GEOSITE/GEOIP 规则之前）
            if (RuleParser.isIPv4(config.serverIp)) {
                add("IP-CIDR,${config.serverIp}/32,DIRECT,no-resolve")
            }
            add("GEOSITE,cn,DIRECT")
            add("GEOIP,CN,DIRECT,no-resolve")
            add("MATCH,PROXY")
        }

        // The leading spaces in each string set the YAML nesting at two spaces per level, so any
        // edit must keep them consistent.
        return buildString {
            appendLine("mixed-port: $MIXED_PORT")
            appendLine("socks-port: $SOCKS_PORT")
            appendLine("allow-lan: ${config.allowLan}")
            appendLine("mode: ${config.mode.wireValue}")
            appendLine("log-level: warning")
            appendLine("external-controller: 127.0.0.1:$API_PORT")
            appendLine("geodata-mode: false")
            appendLine()
            appendLine("dns:")
            appendLine("  enable: true")
            appendLine("  listen: 127.0.0.1:$DNS_PORT")
            appendLine("  enhanced-mode: fake-ip")
            appendLine("  fake-ip-range: 198.18.0.1/16")
            appendLine("  fake-ip-filter:")
            // Each pattern is quoted because a plain YAML value starting with * would be read as
            // an alias, not as a string.
            fakeIpFilter.forEach { appendLine("    - \"$it\"") }
            appendLine("  default-nameserver:")
            appendLine("    - 223.5.5.5")
            appendLine("    - 119.29.29.29")
            appendLine("  nameserver:")
            appendLine("    - https://dns.alidns.com/dns-query")
            appendLine("    - https://doh.pub/dns-query")
            appendLine("  proxy-server-nameserver:")
            appendLine("    - 223.5.5.5")
            appendLine("    - 119.29.29.29")
            appendLine()
            appendLine("proxies:")
            // The proxy names written here must match the names listed under the PROXY group
            // below, or the group refers to proxies that do not exist.
            if (useFallbackGroup) {
                appendLine("  - name: \"CloudCone-LA-CF\"")
                appendLine("    type: vless")
                appendLine("    server: 104.17.148.22")
                appendLine("    port: 8443")
                appendLine("    uuid: ${config.uuid}")
                appendLine("    network: ws")
                appendLine("    tls: true")
                appendLine("    servername: edge.example")
                appendLine("    client-fingerprint: chrome")
                appendLine("    ws-opts:")
                appendLine("      path: /pupu-ws")
                appendLine("      headers:")
                appendLine("        Host: edge.example")

                appendLine("  - name: \"CloudCone-LA-HY2\"")
                appendLine("    type: hysteria2")
                appendLine("    server: ${config.serverIp}")
                appendLine("    port: ${config.serverPort}")
                appendLine("    password: ${config.uuid}")
                appendLine("    sni: bing.com")
                appendLine("    skip-cert-verify: true")
            }
            appendLine("  - name: \"CloudCone-LA\"")
            appendLine("    type: vless")
            appendLine("    server: ${config.serverIp}")
            appendLine("    port: ${config.serverPort}")
            appendLine("    uuid: ${config.uuid}")
            appendLine("    network: tcp")
            appendLine("    tls: true")
            appendLine("    udp: true")
            appendLine("    flow: xtls-rprx-vision")
            appendLine("    servername: ${config.sni}")
            appendLine("    reality-opts:")
            appendLine("      public-key: ${config.publicKey}")
            appendLine("      short-id: ${config.shortId}")
            appendLine("      support-x25519mlkem768: true")
            appendLine("    client-fingerprint: chrome")
            appendLine()
            appendLine("proxy-groups:")
            appendLine("  - name: \"PROXY\"")
            // A fallback group uses the first member that passes the health check, probed against
            // the URL every 120 seconds. The listing order therefore sets priority: CF, then HY2,
            // then the main proxy.
            appendLine("    type: fallback")
            appendLine("    url: http://cp.cloudflare.com/generate_204")
            appendLine("    interval: 120")
            appendLine("    proxies:")
            if (useFallbackGroup) {
                appendLine("      - \"CloudCone-LA-CF\"")
                appendLine("      - \"CloudCone-LA-HY2\"")
            }
            appendLine("      - \"CloudCone-LA\"")
            appendLine()
            appendLine("rules:")
            // Each rule becomes one unquoted YAML list item under rules.
            rules.forEach { rule ->
                appendLine("  - $rule")
            }
        }
    }

}
