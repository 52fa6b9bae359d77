package com.taldelor.app

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

object VlessConfigParser {

    private const val TAG = "VlessConfigParser"

    private fun buildConfigFromUrl(
        input: String,
        enableRuRouting: Boolean = true,
        dnsPreset: String = "hybrid",
        customDns1: String = "",
        customDns2: String = "",
        enableAdBlock: Boolean = false,
        activateExtFilter: Boolean = false,
        enableReserved: Boolean = false,
        reservedBytes: List<String> = emptyList(),
        enableProxy: Boolean = false
    ): String? {
        return try {
            val isAmneziaWg = input.startsWith("vpn://", ignoreCase = true)
            val socksPort = if (isAmneziaWg) 10809 else 10808
            val outbound = when {
                input.startsWith("vless://", ignoreCase = true) -> parseVlessOutbound(input)
                input.startsWith("vmess://", ignoreCase = true) -> parseVmessOutbound(input)
                input.startsWith("hysteria2://", ignoreCase = true) || input.startsWith("hy2://", ignoreCase = true) -> parseHysteria2Outbound(input)
                input.startsWith("vpn://", ignoreCase = true) -> parseAmneziaWgOutbound(input)
                (input.startsWith("https://", ignoreCase = true) || input.startsWith("naiveproxy://", ignoreCase = true) || input.startsWith("naive+https://", ignoreCase = true)) && input.contains("@") -> parseNaiveProxyOutbound(input)
                else -> return null
            } ?: return null

            // Reserved bytes apply only to amneziawg outbounds. Each entry is trimmed and parsed
            // as an Int, and entries that fail are dropped, so ["1"," 2","x"] becomes [1,2]. If
            // every entry fails, an empty array is still written.
            if (enableReserved && isAmneziaWg && reservedBytes.isNotEmpty()) {
                outbound.getJSONObject("settings").put("reserved", JSONArray().apply { reservedBytes.mapNotNull { it.trim().toIntOrNull() }.forEach { put(it) } })
            }

            val isNaiveProxy = input.startsWith("https://", ignoreCase = true) ||
                input.startsWith("naiveproxy://", ignoreCase = true) ||
                input.startsWith("naive+https://", ignoreCase = true)

            val config = JSONObject()

            config.put("log", JSONObject().apply {
                put("loglevel", "info")
                put("dnsLog", true)
            })
            config.put("stats", JSONObject())
            config.put("policy", JSONObject().apply {
                put("levels", JSONObject().apply {
                    put("0", JSONObject().apply {
                        put("statsUserUplink", true)
                        put("statsUserDownlink", true)
                    })
                })
            })

            // A single loopback SOCKS inbound with no auth and UDP on. Sniffing overrides
            // destinations from HTTP, TLS, QUIC and fakedns data, so the domain-based routing
            // rules below can match hostnames.
            config.put("inbounds", JSONArray().apply {
                put(JSONObject().apply {
                    put("tag", "socks-in")
                    put("protocol", "socks")
                    put("listen", "127.0.0.1")
                    put("port", socksPort)
                    put("settings", JSONObject().apply {
                        put("auth", "noauth")
                        put("udp", true)
                        put("ip", "127.0.0.1")
                    })
                    put("sniffing", JSONObject().apply {
                        put("enabled", true)
                        put("destOverride", JSONArray().apply {
                            put("http")
                            put("tls")
                            put("quic")
                            put("fakedns")
                        })
                    })
                })
            })

            // Reads the vless user's flow by walking settings.vnext[0].users[0]. Any missing level
            // leaves outboundFlow empty, so non-vless and incomplete outbounds never count as
            // Vision.
            val outboundProtocol = outbound.optString("protocol", "")
            var outboundFlow = ""
            val outboundSettings = outbound.optJSONObject("settings")
            if (outboundProtocol == "vless" && outboundSettings != null) {
                val vnext = outboundSettings.optJSONArray("vnext")
                val firstVnext = vnext?.optJSONObject(0)
                val users = firstVnext?.optJSONArray("users")
                val firstUser = users?.optJSONObject(0)
                outboundFlow = firstUser?.optString("flow", "") ?: ""
            }
            // The match is a case-insensitive substring test, so any flow value containing that
            // token counts.
            val isXtlsVision = outboundProtocol == "vless" &&
                outboundFlow.contains("xtls-rprx-vision", ignoreCase = true)

            // Outbounds are written in this order: the parsed "proxy" outbound, the optional
            // "proxy-udp" copy, "direct", "blocked", "blocked-ads", "blocked-custom", and then,
            // for non-amneziawg links, whatever XrayDnsResolver.addOutbound appends. The routing
            // rules below refer to these tags.
            config.put("outbounds", JSONArray().apply {
                put(outbound)

                // UDP goes through a copy of the outbound whose users carry no flow
                if (isXtlsVision) {
                    // Round-tripping through toString gives an independent deep copy, so removing
                    // flow here leaves the primary outbound's users untouched. The copy's
                    // "proxy-udp" tag is the target of the UDP rule added further down.
                    val udpFallback = JSONObject(outbound.toString())
                    udpFallback.put("tag", "proxy-udp")
                    val usersArr = udpFallback.getJSONObject("settings")
                        .getJSONArray("vnext")
                        .getJSONObject(0)
                        .getJSONArray("users")
                    for (ui in 0 until usersArr.length()) {
                        usersArr.getJSONObject(ui).remove("flow")
                    }
                    put(udpFallback)
                }

                put(JSONObject().apply {
                    put("tag", "direct")
                    put("protocol", "freedom")
                    put("settings", JSONObject().apply { put("domainStrategy", "UseIPv4") })
                })
                put(JSONObject().apply {
                    put("tag", "blocked")
                    put("protocol", "blackhole")
                })
                put(JSONObject().apply { put("tag", "blocked-ads");    put("protocol", "blackhole") })
                put(JSONObject().apply { put("tag", "blocked-custom"); put("protocol", "blackhole") })

                if (!isAmneziaWg) XrayDnsResolver.addOutbound(this)
            })

            val serverAddress = when {
                isAmneziaWg -> {
                    outbound
                        .optJSONObject("settings")
                        ?.optJSONArray("peers")
                        ?.optJSONObject(0)
                        ?.optString("endpoint", "")
                        ?.substringBefore(":") ?: ""
                }
                outboundProtocol == "hysteria" -> {
                    outbound.optJSONObject("settings")?.optString("address", "") ?: ""
                }
                outboundProtocol == "wireguard" -> {
                    outbound.optJSONObject("settings")
                        ?.optJSONArray("peers")
                        ?.optJSONObject(0)
                        ?.optString("endpoint", "")
                        ?.substringBefore(":") ?: ""
                }
                outboundProtocol in listOf("http", "shadowsocks", "trojan", "socks") -> {
                    outbound.optJSONObject("settings")
                        ?.optJSONArray("servers")
                        ?.optJSONObject(0)
                        ?.optString("address", "") ?: ""
                }
                else -> {
                    outbound.optJSONObject("settings")
                        ?.optJSONArray("vnext")
                        ?.optJSONObject(0)
                        ?.optString("address", "") ?: ""
                }
            }

            // Only dotted IPv4 literals skip resolution and pass through unchanged. A hostname is
            // resolved once through InetAddress, which performs a blocking network lookup. A
            // failed lookup leaves resolvedIp empty instead of aborting the build.
            val ipPattern = Pattern.compile("^\\d+\\.\\d+\\.\\d+\\.\\d+$")
            val resolvedIp = if (serverAddress.isNotBlank() && !ipPattern.matcher(serverAddress).matches()) {
                try {
                    InetAddress.getByName(serverAddress).hostAddress ?: ""
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to resolve server address $serverAddress: ${e.message}")
                    ""
                }
            } else {
                serverAddress
            }

            Log.i(TAG, "Server address=$serverAddress resolved IP=$resolvedIp")

            // Rules are appended in a fixed order that ends with the catch-all rule sending all
            // tcp and udp traffic to "proxy". Every conditional rule therefore sits ahead of it in
            // the array.
            val rules = JSONArray()

            if (!isAmneziaWg) XrayDnsResolver.addRoutingRule(rules)
            // The allowlist rules are added before both block rules, and the Vision flag is passed
            // through to AdBlockAllowlist.
            if ((enableAdBlock || activateExtFilter) && !isAmneziaWg) {
                AdBlockAllowlist.addRoutingRules(rules, isXtlsVision)
            }

            // Ad blocking sends the ads geosite category to the "blocked-ads" blackhole. The
            // external filter uses the MYBLOCKLIST entry of custom.dat and the "blocked-custom"
            // blackhole. Neither rule is added for amneziawg.
            if (enableAdBlock && !isAmneziaWg)
                rules.put(JSONObject().apply { put("type","field"); put("outboundTag","blocked-ads");    put("domain", JSONArray().apply { put("geosite:category-ads-all") }) })
            if (activateExtFilter && !isAmneziaWg)
                rules.put(JSONObject().apply { put("type","field"); put("outboundTag","blocked-custom"); put("domain", JSONArray().apply { put("ext:custom.dat:MYBLOCKLIST") }) })

            // These six addresses are exactly the plain-DNS servers used by the presets below.
            // With RU routing on, resolver traffic to them goes direct.
            if (enableRuRouting)
                rules.put(JSONObject().apply {
                    put("type","field"); put("outboundTag","direct")
                    put("ip", JSONArray().apply {
                        put("9.9.9.9"); put("149.112.112.112")
                        put("94.140.14.14"); put("94.140.15.15")
                        put("76.76.2.0"); put("76.76.10.0")
                    })
                })

            // Private, link-local, multicast and loopback ranges always go direct. The server's
            // resolved IPv4 is added as a /32, so connections to the proxy server itself do not go
            // back into the proxy. An IPv6 result is skipped by the ':' check; for example
            // "2001:db8::1" adds nothing.
            rules.put(JSONObject().apply {
                put("type", "field")
                put("outboundTag", "direct")
                put("ip", JSONArray().apply {
                    put("192.168.0.0/16")
                    put("10.0.0.0/8")
                    put("172.16.0.0/12")
                    put("169.254.0.0/16")
                    put("224.0.0.0/4")
                    put("239.0.0.0/8")
                    put("127.0.0.0/8")
                    if (resolvedIp.isNotBlank() && !resolvedIp.contains(":")) {
                        put("$resolvedIp/32")
                    }
                })
            })

            // When the link named a hostname, an exact "full:" domain rule also sends that name
            // direct. This covers traffic matched by name as well as by the resolved IP.
            if (serverAddress.isNotBlank() && !ipPattern.matcher(serverAddress).matches()) {
                rules.put(JSONObject().apply {
                    put("type", "field")
                    put("outboundTag", "direct")
                    put("domain", JSONArray().apply {
                        put("full:$serverAddress")
                    })
                })
            }

            // With Vision, UDP is taken off the flow-carrying outbound. UDP to port 53 goes direct
            // when RU routing is on, and all other UDP goes to the flowless "proxy-udp" copy built
            // above.
            if (isXtlsVision) {
                if (enableRuRouting) {
                    rules.put(JSONObject().apply {
                        put("type",        "field")
                        put("network",     "udp")
                        put("port",        "53")
                        put("outboundTag", "direct")
                    })
                }
                rules.put(JSONObject().apply {
                    put("type",        "field")
                    put("network",     "udp")
                    put("outboundTag", "proxy-udp")
                })
            }

            // RU direct routing is skipped when enableProxy is on. naiveproxy links get a single
            // geoip rule for RU and private addresses. Other links get the RU domain categories
            // plus the .su and .xn--p1ai zones by regex, followed by a separate geoip:ru rule.
            if (enableRuRouting && !enableProxy) {
                if (isNaiveProxy) {
                    rules.put(JSONObject().apply {
                        put("type","field"); put("outboundTag","direct")
                        put("ip", JSONArray().apply { put("geoip:ru"); put("geoip:private") })
                    })
                } else {
                    rules.put(JSONObject().apply {
                        put("type","field"); put("outboundTag","direct")
                        put("domain", JSONArray().apply {
                            put("geosite:category-ru")
                            put("geosite:category-gov-ru")
                            put("regexp:.*\\.su$")
                            put("regexp:.*\\.xn--p1ai$")
                        })
                    })
                    rules.put(JSONObject().apply {
                        put("type","field"); put("outboundTag","direct")
                        put("ip", JSONArray().apply { put("geoip:ru") })
                    })
                }
            }

            // enableProxy reverses the split for non-naiveproxy links. A list of large
            // international services and common TLDs goes direct, while .ru, .xn--p1ai and the RU
            // domain category go to "proxy".
            if (enableProxy && !isNaiveProxy) {
                rules.put(JSONObject().apply {
                    put("type","field"); put("outboundTag","direct")
                    put("domain", JSONArray().apply {
                        put("geosite:google")
                        put("geosite:youtube")
                        put("geosite:facebook")
                        put("geosite:instagram")
                        put("geosite:twitter")
                        put("geosite:telegram")
                        put("geosite:whatsapp")
                        put("geosite:github")
                        put("geosite:cloudflare")
                        put("geosite:amazon")
                        put("geosite:netflix")
                        put("regexp:.*\\.(com|org|net|io|de|fr|uk|us|jp|cn|kr)$")
                    })
                })
                rules.put(JSONObject().apply {
                    put("type","field"); put("outboundTag","proxy")
                    put("domain", JSONArray().apply {
                        put("regexp:.*\\.ru$")
                        put("regexp:.*\\.xn--p1ai$")
                        put("geosite:category-ru")
                    })
                })
            }

            // With RU routing on, common connectivity-check hosts go direct, so network and
            // captive-portal probes bypass the tunnel. The entries carry no match prefix.
            if (enableRuRouting) {
                rules.put(JSONObject().apply {
                    put("type", "field"); put("outboundTag", "direct")
                    put("domain", JSONArray().apply {
                        put("connectivitycheck.gstatic.com")
                        put("clients3.google.com")
                        put("generate_204")
                        put("www.gstatic.com")
                        put("captive.apple.com")
                        put("detectportal.firefox.com")
                    })
                })
            }

            // A second probe-host rule, also added only with RU routing.
            if (enableRuRouting) {
                rules.put(JSONObject().apply {
                    put("type", "field"); put("outboundTag", "direct")
                    put("domain", JSONArray().apply {
                        put("nmcheck.gnome.org")
                        put("network-test.debian.org")
                    })
                })
            }

            // BitTorrent traffic, as identified by sniffing, goes to the "blocked" blackhole
            // whatever the flags are.
            rules.put(JSONObject().apply {
                put("type", "field"); put("outboundTag", "blocked")
                put("protocol", JSONArray().apply { put("bittorrent") })
            })

            // Catch-all rule: any tcp or udp flow not matched by a rule above is routed to the
            // main "proxy" outbound.
            rules.put(JSONObject().apply {
                put("type", "field"); put("outboundTag", "proxy")
                put("network", "tcp,udp")
            })

            config.put("routing", JSONObject().apply {
                put("domainStrategy", "IPIfNonMatch")
                put("rules", rules)
            })

            // The static hosts pin the three encrypted-DNS hostnames to fixed IPs, so their DoH
            // URLs need no lookup of their own. The server list always starts with a plain
            // resolver limited to RU names, followed by the servers chosen by dnsPreset.
            val dnsConfig = JSONObject().apply {

                put("hosts", JSONObject().apply {
                    put("dns.quad9.net",          "9.9.9.9")
                    put("dns.adguard-dns.com",    "94.140.14.14")
                    put("freedns.controld.com",   "76.76.2.0")
                })
                put("servers", JSONArray().apply {

                    // This first server answers only for the RU domain category and the .ru, .su
                    // and .xn--p1ai zones. It has a 1.5-second timeout and is excluded from
                    // fallback.
                    put(JSONObject().apply {
                        put("address", "77.88.8.8")
                        put("port", 53)
                        put("skipFallback", true)
                        put("domains", JSONArray().apply {
                            put("geosite:category-ru")
                            put("regexp:.*\\.ru$")
                            put("regexp:.*\\.su$")
                            put("regexp:.*\\.xn--p1ai$")
                        })
                        put("timeoutMs", 1500)
                    })

                    // The named presets each add one DoH URL and two plain servers on port 53,
                    // with the last marked skipFallback. "udp" uses three plain servers from
                    // different providers. Any unrecognised preset, including the default
                    // "hybrid", mixes one DoH server with two plain ones from other providers.
                    when (dnsPreset) {
                        "controld" -> {
                            put(JSONObject().apply {
                                put("address", "https://freedns.controld.com/p0")
                                put("skipFallback", false)
                            })
                            put(JSONObject().apply {
                                put("address", "76.76.2.0"); put("port", 53); put("skipFallback", false)
                            })
                            put(JSONObject().apply {
                                put("address", "76.76.10.0"); put("port", 53); put("skipFallback", true)
                            })
                        }
                        "quad9" -> {
                            put(JSONObject().apply {
                                put("address", "https://dns.quad9.net/dns-query")
                                put("skipFallback", false)
                            })
                            put(JSONObject().apply {
                                put("address", "9.9.9.9"); put("port", 53); put("skipFallback", false)
                            })
                            put(JSONObject().apply {
                                put("address", "149.112.112.112"); put("port", 53); put("skipFallback", true)
                            })
                        }
                        "adguard" -> {
                            put(JSONObject().apply {
                                put("address", "https://dns.adguard-dns.com/dns-query")
                                put("skipFallback", false)
                            })
                            put(JSONObject().apply {
                                put("address", "94.140.14.14"); put("port", 53); put("skipFallback", false)
                            })
                            put(JSONObject().apply {
                                put("address", "94.140.15.15"); put("port", 53); put("skipFallback", true)
                            })
                        }
                        "udp" -> {
                            put(JSONObject().apply {
                                put("address", "9.9.9.9"); put("port", 53); put("skipFallback", false)
                            })
                            put(JSONObject().apply {
                                put("address", "94.140.14.14"); put("port", 53); put("skipFallback", false)
                            })
                            put(JSONObject().apply {
                                put("address", "76.76.2.0"); put("port", 53); put("skipFallback", true)
                            })
                        }
                        "custom" -> {
                            val d1 = CustomDnsServerFactory.create(customDns1)
                            if (d1 != null) {
                                put(d1)
                            }

                            val d2 = CustomDnsServerFactory.create(customDns2)
                            if (d2 != null) {
                                put(d2)
                            }

                            put(JSONObject().apply {
                                put("address", "9.9.9.9")
                                put("port", 53)
                                put("skipFallback", true)
                            })
                        }
                        else -> {

                            put(JSONObject().apply {
                                put("address", "https://dns.quad9.net/dns-query")
                                put("skipFallback", false)
                            })
                            put(JSONObject().apply {
                                put("address", "94.140.14.14")
                                put("port", 53); put("skipFallback", false)
                            })
                            put(JSONObject().apply {
                                put("address", "76.76.2.0")
                                put("port", 53); put("skipFallback", true)
                            })
                        }
                    }
                })

                // These are the global DNS flags. For non-amneziawg links this object is then
                // passed to XrayDnsResolver.configureDns; amneziawg links only get the "dns-out"
                // tag.
                put("queryStrategy", "UseIPv4")
                put("disableCache", false)

                put("disableFallback", false)

                put("disableFallbackIfMatch", true)

                if (!isAmneziaWg) {
                    XrayDnsResolver.configureDns(this)
                } else {
                    put("tag", "dns-out")
                }
            }
            config.put("dns", dnsConfig)

            // The port is read only for the log line below, from the same place each protocol
            // keeps it, with -1 when it cannot be found. For an endpoint "host:51820", the text
            // after the last ':' gives 51820.
            val outboundPort = when (outboundProtocol) {
                "vless", "vmess" -> outbound.optJSONObject("settings")?.optJSONArray("vnext")?.optJSONObject(0)?.optInt("port", -1) ?: -1
                "hysteria" -> outbound.optJSONObject("settings")?.optInt("port", -1) ?: -1
                "shadowsocks", "trojan", "http", "socks" -> outbound.optJSONObject("settings")?.optJSONArray("servers")?.optJSONObject(0)?.optInt("port", -1) ?: -1
                "wireguard", "amneziawg" -> outbound.optJSONObject("settings")?.optJSONArray("peers")?.optJSONObject(0)?.optString("endpoint", "")?.substringAfterLast(":")?.toIntOrNull() ?: -1
                else -> -1
            }
            Log.i(TAG, "Outbound protocol: $outboundProtocol, port: $outboundPort")

            val json = config.toString(2)
            Log.i(TAG, "Generated config: ${json.length} bytes, ruRouting=$enableRuRouting, adBlock=$enableAdBlock, extFilter=$activateExtFilter")
            json

        } catch (e: Exception) {
            Log.e(TAG, "buildConfigFromUrl error: ${e.message}", e)
            null
        }
    }

    private fun parseHysteria2Outbound(input: String): JSONObject? {
        return try {
            val noFrag = input.substringBefore("#")
            val raw = when {
                noFrag.lowercase().startsWith("hysteria2://") -> noFrag.substring("hysteria2://".length)
                noFrag.lowercase().startsWith("hy2://") -> noFrag.substring("hy2://".length)
                else -> return null
            }

            val atIdx = raw.indexOf('@')
            if (atIdx < 0) return null
            val password = decode(raw.substring(0, atIdx))
            val rest = raw.substring(atIdx + 1)

            val qIdx = rest.indexOf('?')
            val hostPort = if (qIdx >= 0) rest.substring(0, qIdx) else rest
            val query = if (qIdx >= 0) rest.substring(qIdx + 1) else ""

            val address: String
            val port: Int
            // A bracketed IPv6 host keeps the colons inside the brackets: "[2001:db8::1]:8443"
            // gives address "2001:db8::1" and port 8443. Otherwise the last ':' splits host from
            // port. A missing or non-numeric port becomes 443, so "example.com:abc" gives 443.
            if (hostPort.startsWith("[")) {
                val closingBracket = hostPort.indexOf(']')
                if (closingBracket < 0) return null
                address = hostPort.substring(1, closingBracket)
                port = hostPort.substring(closingBracket + 1).removePrefix(":").toIntOrNull() ?: 443
            } else {
                val lastColon = hostPort.lastIndexOf(':')
                if (lastColon >= 0) {
                    address = hostPort.substring(0, lastColon)
                    port = hostPort.substring(lastColon + 1).toIntOrNull() ?: 443
                } else {
                    address = hostPort
                    port = 443
                }
            }
            if (address.isBlank()) return null

            // Query pairs without '=' or with an empty key are ignored. Keys and values are
            // decoded, and a repeated key keeps its last value.
            val params = mutableMapOf<String, String>()
            if (query.isNotBlank()) {
                for (part in query.split("&")) {
                    val eq = part.indexOf('=')
                    if (eq > 0) {
                        val k = decode(part.substring(0, eq))
                        val v = decode(part.substring(eq + 1))
                        params[k] = v
                    }
                }
            }

            // Defaults are SNI equal to the host, ALPN "h3" and fingerprint "chrome". Insecure
            // mode is on only for the exact value "1".
            val sni = params["sni"] ?: address
            val alpn = params["alpn"] ?: "h3"
            val insecure = params["insecure"] == "1"
            val fp = params["fp"] ?: "chrome"
            val ech = params["ech"] ?: ""
            val fm = params["fm"] ?: ""

            Log.i(TAG, "Hysteria2 parsed: address=$address port=$port sni=$sni")

            JSONObject().apply {
                put("tag", "proxy")
                put("protocol", "hysteria")
                put("settings", JSONObject().apply {
                    put("address", address); put("port", port); put("version", 2)
                })
                put("streamSettings", JSONObject().apply {
                    put("network", "hysteria"); put("security", "tls")
                    put("hysteriaSettings", JSONObject().apply {
                        put("auth", password); put("version", 2); put("udpIdleTimeout", 60)
                    })
                    put("tlsSettings", JSONObject().apply {
                        put("serverName", sni)
                        put("fingerprint", fp)
                        if (alpn.isNotBlank()) {
                            put("alpn", JSONArray().apply {
                                // A comma-separated ALPN list becomes an array with blanks
                                // dropped, so "h3, ,h2" gives ["h3","h2"].
                                alpn.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { put(it) }
                            })
                        }
                        if (ech.isNotBlank()) put("echConfigList", ech)
                        if (insecure) put("allowInsecure", true)
                    })

                    // The fm value must be a JSON object. Only its tcp and udp arrays and its
                    // quicParams object are copied into finalmask. A parse or type error just logs
                    // a warning and leaves the outbound without finalmask.
                    if (fm.isNotBlank()) {
                        try {
                            val fmJson = JSONObject(fm)
                            val finalmask = JSONObject()
                            if (fmJson.has("tcp")) finalmask.put("tcp", fmJson.getJSONArray("tcp"))
                            if (fmJson.has("udp")) finalmask.put("udp", fmJson.getJSONArray("udp"))
                            if (fmJson.has("quicParams")) finalmask.put("quicParams", fmJson.getJSONObject("quicParams"))
                            if (finalmask.length() > 0) put("finalmask", finalmask)
                        } catch (e: Exception) {
                            Log.w(TAG, "Invalid finalmask JSON: ${e.message}")
                        }
                    }
                })
            }
        } catch (e: Exception) {
            Log.e(TAG, "parseHysteria2Outbound error: ${e.message}", e)
            null
        }
    }

    private fun parseNaiveProxyOutbound(link: String): JSONObject? {
        return try {
            var cleanUrl = link
            if (cleanUrl.startsWith("naive+https://", ignoreCase = true)) {
                cleanUrl = "https://" + cleanUrl.substring("naive+https://".length)
            } else if (cleanUrl.startsWith("naiveproxy://", ignoreCase = true)) {
                cleanUrl = "https://" + cleanUrl.substring("naiveproxy://".length)
            }
            val uri = URI(cleanUrl)
            val userInfo = uri.userInfo
            if (userInfo == null) return null
            val credentials = userInfo.split(":", limit = 2)
            if (credentials.size != 2) return null
            val username = credentials[0]
            val password = credentials[1]
            val host = uri.host ?: return null
            val port = if (uri.port > 0) uri.port else 443

            JSONObject().apply {
                put("protocol", "http")
                put("settings", JSONObject().apply {
                    put("servers", JSONArray().apply {
                        put(JSONObject().apply {
                            put("address", host)
                            put("port", port)
                            put("users", JSONArray().apply {
                                put(JSONObject().apply {
                                    put("user", username)
                                    put("pass", password)
                                })
                            })
                        })
                    })
                })
                put("streamSettings", JSONObject().apply {
                    put("security", "tls")
                    put("tlsSettings", JSONObject().apply {
                        put("serverName", host)
                        put("fingerprint", "chrome")
                        put("allowInsecure", false)
                    })
                })
                put("tag", "proxy")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse naiveproxy URL: ${e.message}", e)
            null
        }
    }

    /**
     * Public entry point. Trimmed content that already contains "://" is read as plain text;
     * anything else is base64-decoded, and a failed decode returns null. The chosen link goes to
     * buildConfigFromUrl with every option passed straight through.
     */
    fun parseSubscriptionToConfig(
        context: Context,
        content: String,
        enableRuRouting: Boolean = true,
        preferredProtocolKey: String? = null,
        dnsPreset: String = "hybrid",
        customDns1: String = "",
        customDns2: String = "",
        enableAdBlock: Boolean = false,
        activateExtFilter: Boolean = false,
        enableReserved: Boolean = false,
        reservedBytes: List<String> = emptyList(),
        enableProxy: Boolean = false
    ): String? {
        return try {
            val decoded = content.trim()
                .let { raw ->
                    if (raw.contains("://")) raw
                    else decodeBase64Subscription(raw) ?: return null
                }

            // Every '\r' becomes '\n'. The extra blank lines this creates for "\r\n" input are
            // removed by the filter, which also drops lines without "://".
            val urls = decoded
                .replace("\r", "\n")
                .split("\n")
                .map { it.trim() }
                .filter { it.isNotEmpty() && it.contains("://") }

            if (urls.isEmpty()) {
                Log.e(TAG, "Subscription contains no supported URLs")
                return null
            }

            Log.i(TAG, "Found ${urls.size} URLs in subscription")

            urls.forEachIndexed { index, url ->
                val proto = url.substringBefore("://")
                val comment = url.substringAfter("#", "").ifBlank { "(no name)" }
                Log.i(TAG, "  [$index] $proto:// ... #$comment")
            }

            val selectedUrl = selectUrl(urls, preferredProtocolKey)
            if (selectedUrl == null) {
                Log.e(TAG, "No supported protocol found (preferred=$preferredProtocolKey)")
                return null
            }

            Log.i(TAG, "Selected protocol: ${selectedUrl.substringBefore("://")}")

            buildConfigFromUrl(selectedUrl, enableRuRouting, dnsPreset, customDns1, customDns2, enableAdBlock, activateExtFilter, enableReserved, reservedBytes, enableProxy)
        } catch (e: Exception) {
            Log.e(TAG, "parseSubscriptionToConfig error: ${e.message}", e)
            null
        }
    }

    /**
     * True when the query, cut at '#', contains the key at all, compared case-insensitively after
     * decoding. "?type&x=1" counts as having type. Used to treat a vless link with no type as tcp.
     */
    private fun hasParam(url: String, key: String): Boolean {
        val parts = url.substringAfter("?", "").substringBefore("#").split("&")
        return parts.any { part ->
            !part.isBlank() && decode(part.substringBefore("=")).equals(key, ignoreCase = true)
        }
    }

    /**
     * Needs a key=value pair in which both key and value match case-insensitively after decoding;
     * bare keys never match. "?security=REALITY" matches ("security", "reality").
     */
    private fun isParam(url: String, key: String, value: String): Boolean {
        return url.substringAfter("?", "").substringBefore("#").split("&")
            .asSequence()
            .mapNotNull { pair ->
                if (pair.isBlank()) return@mapNotNull null
                val idx = pair.indexOf('=')
                if (idx < 0) return@mapNotNull null
                decode(pair.substring(0, idx)) to decode(pair.substring(idx + 1))
            }
            .any { (k, v) -> k.equals(key, ignoreCase = true) && v.equals(value, ignoreCase = true) }
    }

    private fun selectUrl(urls: List<String>, preferred: String?): String? {
        fun find(predicate: (String) -> Boolean): String? = urls.firstOrNull(predicate)

        when (preferred?.lowercase()) {
            "vless_reality_xhttp" -> find {
                it.startsWith("vless://", ignoreCase = true) && isParam(it, "security", "reality") &&
                    (isParam(it, "type", "xhttp") || isParam(it, "type", "splithttp"))
            }?.let { return it }
            "vless_reality_tcp" -> find {
                it.startsWith("vless://", ignoreCase = true) && isParam(it, "security", "reality") &&
                    (isParam(it, "type", "tcp") || !hasParam(it, "type"))
            }?.let { return it }
            "hysteria2" -> find {
                it.startsWith("hysteria2://", ignoreCase = true) || it.startsWith("hy2://", ignoreCase = true)
            }?.let { return it }
            "naiveproxy" -> find {
                (it.startsWith("https://", ignoreCase = true) || it.startsWith("naiveproxy://", ignoreCase = true) ||
                    it.startsWith("naive+https://", ignoreCase = true)) && it.contains("@")
            }?.let { return it }
            "amneziawg", "awg", "vpn", "amneziawg_2", "amneziawg_3" -> find {
                it.startsWith("vpn://", ignoreCase = true)
            }?.let { return it }
            "vless_reality_grpc", "vless_grpc" -> find {
                it.startsWith("vless://", ignoreCase = true) && isParam(it, "type", "grpc")
            }?.let { return it }
            "vless_xhttp" -> find {
                it.startsWith("vless://", ignoreCase = true) &&
                    (isParam(it, "type", "xhttp") || isParam(it, "type", "splithttp")) &&
                    !isParam(it, "security", "reality")
            }?.let { return it }
            "vless_ws" -> find {
                it.startsWith("vless://", ignoreCase = true) && isParam(it, "type", "ws")
            }?.let { return it }
            "vmess_ws" -> find {
                it.startsWith("vmess://", ignoreCase = true)
            }?.let { return it }
            "vless_tcp" -> find {
                it.startsWith("vless://", ignoreCase = true) && (isParam(it, "type", "tcp") || !hasParam(it, "type"))
            }?.let { return it }
        }

        if (!preferred.isNullOrBlank()) return null

        // Without a preference, take the first URL in protocol priority order
        return find {
            it.startsWith("vless://", ignoreCase = true) && isParam(it, "security", "reality") &&
                (isParam(it, "type", "xhttp") || isParam(it, "type", "splithttp"))
        } ?: find {
            it.startsWith("vless://", ignoreCase = true) && isParam(it, "security", "reality") &&
                (isParam(it, "type", "tcp") || !hasParam(it, "type"))
        } ?: find {
            it.startsWith("hysteria2://", ignoreCase = true) || it.startsWith("hy2://", ignoreCase = true)
        } ?: find {
            it.startsWith("vless://", ignoreCase = true) && isParam(it, "type", "grpc")
        } ?: find {
            it.startsWith("vpn://", ignoreCase = true)
        } ?: find {
            it.startsWith("vless://", ignoreCase = true) &&
                (isParam(it, "type", "xhttp") || isParam(it, "type", "splithttp"))
        } ?: find {
            it.startsWith("vless://", ignoreCase = true) && isParam(it, "type", "ws")
        } ?: find {
            it.startsWith("vmess://", ignoreCase = true)
        } ?: find {
            it.startsWith("vless://", ignoreCase = true)
        }
    }

    /**
     * Builds the vless outbound from the map parseVlessUrl returns. A missing address or id gives
     * null, and a non-numeric port falls back to 443. SNI is taken from sni, then host, then
     * address. Fingerprint defaults to chrome and path to "/", and a blank or absent encryption
     * becomes "none". Any exception while building yields null.
     */
    private fun parseVlessOutbound(input: String): JSONObject? {
        return try {
            val parsed = parseVlessUrl(input) ?: return null

            val address = parsed["address"] ?: return null
            val port = parsed["port"]?.toIntOrNull() ?: 443
            val uuid = parsed["id"] ?: return null
            val networkType = mapTransportType(parsed["type"] ?: "tcp")
            val security = parsed["security"] ?: "none"
            val sni = parsed["sni"] ?: parsed["host"] ?: address
            val fingerprint = parsed["fp"] ?: "chrome"
            // Flow is kept only for the tcp transport. A Vision flow on an xhttp link is dropped,
            // so buildConfigFromUrl never treats that link as Vision.
            val flow = if (networkType == "tcp") parsed["flow"] ?: "" else ""
            val publicKey = parsed["pbk"] ?: ""
            val shortId = parsed["sid"] ?: ""
            val spiderX = parsed["spx"] ?: ""
            val alpn = parsed["alpn"] ?: ""
            val host = parsed["host"] ?: ""
            val path = parsed["path"] ?: "/"
            val modeRaw = parsed["mode"] ?: ""
            val extra = parsed["extra"] ?: ""
            val headerType = parsed["headerType"] ?: "none"
            val serviceName = parsed["serviceName"] ?: ""
            val pqv = parsed["pqv"] ?: ""
            val sessionIDTable = parsed["sit"] ?: ""
            val sessionIDLength = parsed["sil"] ?: ""
            val finalMaskJson = parsed["fm"] ?: ""
            val encryption = parsed["encryption"]?.trim().orEmpty()
            Log.i(TAG, "Encryption parameter present: ${encryption.isNotEmpty()}")
            val effectiveEncryption = encryption.ifBlank { "none" }

            JSONObject().apply {
                put("tag", "proxy")
                put("protocol", "vless")
                put("settings", JSONObject().apply {
                    put("vnext", JSONArray().apply {
                        put(JSONObject().apply {
                            put("address", address)
                            put("port", port)
                            put("users", JSONArray().apply {
                                put(JSONObject().apply {
                                    put("id", uuid)
                                    put("encryption", effectiveEncryption)
                                    if (flow.isNotBlank()) {
                                        put("flow", flow)
                                    }
                                })
                            })
                        })
                    })
                })
                put("streamSettings", JSONObject().apply {
                    put("network", networkType)

                    // Security is matched case-insensitively, and anything other than reality or
                    // tls, including blank, is written as "none". Both reality and tls write SNI
                    // and fingerprint, and each optional field is written only when non-blank. The
                    // pqv value goes into mldsa65Verify.
                    when (security.lowercase()) {
                        "reality" -> {
                            put("security", "reality")
                            put("realitySettings", JSONObject().apply {
                                if (sni.isNotBlank()) put("serverName", sni)
                                if (fingerprint.isNotBlank()) put("fingerprint", fingerprint)
                                if (publicKey.isNotBlank()) put("publicKey", publicKey)
                                if (shortId.isNotBlank()) put("shortId", shortId)
                                if (spiderX.isNotBlank()) put("spiderX", spiderX)
                                if (pqv.isNotBlank()) put("mldsa65Verify", pqv)
                            })
                        }
                        "tls" -> {
                            put("security", "tls")
                            put("tlsSettings", JSONObject().apply {
                                if (sni.isNotBlank()) put("serverName", sni)
                                if (fingerprint.isNotBlank()) put("fingerprint", fingerprint)
                                if (alpn.isNotBlank()) {
                                    put("alpn", JSONArray().apply {
                                        alpn.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { put(it) }
                                    })
                                }
                                // allowInsecure is set only for the exact value "1".
                                if (parsed["allowInsecure"] == "1") put("allowInsecure", true)
                            })
                        }
                        else -> put("security", "none")
                    }

                    // Same finalmask filtering as for hysteria2: only the tcp and udp arrays and
                    // the quicParams object are copied, and invalid JSON only logs a warning.
                    if (finalMaskJson.isNotBlank()) {
                        try {
                            val fmJson = JSONObject(finalMaskJson)
                            val finalmask = JSONObject()
                            if (fmJson.has("tcp")) finalmask.put("tcp", fmJson.getJSONArray("tcp"))
                            if (fmJson.has("udp")) finalmask.put("udp", fmJson.getJSONArray("udp"))
                            if (fmJson.has("quicParams")) finalmask.put("quicParams", fmJson.getJSONObject("quicParams"))
                            if (finalmask.length() > 0) put("finalmask", finalmask)
                        } catch (e: Exception) {
                            Log.w(TAG, "Invalid finalmask JSON: ${e.message}")
                        }
                    }

                    // Each transport gets its own settings block, and any other network value,
                    // such as "kcp", gets none. ws sends the host as a Host header. gRPC falls
                    // back from serviceName to path and sets multiMode only for mode=multi. The
                    // http transport carries the host as a one-element array.
                    when (networkType) {
                        "ws" -> {
                            put("wsSettings", JSONObject().apply {
                                put("path", path)
                                if (host.isNotBlank()) {
                                    put("headers", JSONObject().apply { put("Host", host) })
                                }
                            })
                        }
                        "grpc" -> {
                            put("grpcSettings", JSONObject().apply {
                                put("serviceName", serviceName.ifBlank { path })
                                put("multiMode", modeRaw.equals("multi", ignoreCase = true))
                                put("idleTimeout", 30)
                                put("healthCheckTimeout", 10)
                                put("permitWithoutStream", true)
                            })
                        }
                        "http" -> {
                            put("httpSettings", JSONObject().apply {
                                put("path", path)
                                if (host.isNotBlank()) {
                                    put("host", JSONArray().apply { put(host) })
                                }
                            })
                        }
                        "httpupgrade" -> {
                            put("httpupgradeSettings", JSONObject().apply {
                                put("path", path)
                                if (host.isNotBlank()) put("host", host)
                            })
                        }
                        "tcp" -> {
                            put("tcpSettings", JSONObject().apply {
                                put("header", JSONObject().apply {
                                    put("type", headerType)
                                    // With headerType "http", a fake HTTP/1.1 GET request is
                                    // written for the path, and its Host falls back to SNI. Host
                                    // "" with sni "a.example" gives ["a.example"].
                                    if (headerType == "http") {
                                        put("request", JSONObject().apply {
                                            put("version", "1.1")
                                            put("method", "GET")
                                            put("path", JSONArray().apply { put(path) })
                                            put("headers", JSONObject().apply {
                                                put("Host", JSONArray().apply { put(host.ifBlank { sni }) })
                                            })
                                        })
                                        put("response", JSONObject())
                                    }
                                })
                            })
                        }
                        "xhttp" -> {
                            put("xhttpSettings", JSONObject().apply {
                                putIfNotBlank(this, "path", path)
                                if (host.isNotBlank()) put("host", host)
                                if (modeRaw.isNotBlank()) put("mode", modeRaw)

                                // The extra JSON is reduced to a fixed set of keys. xmux is
                                // reduced to its own key set and dropped if nothing survives.
                                // quicParams is copied whole only when it has "congestion" and at
                                // least three keys. A parse or type error logs a warning and
                                // leaves xhttpSettings without extra.
                                if (extra.isNotBlank()) {
                                    try {
                                        val rawExtra = JSONObject(extra)
                                        val cleanExtra = JSONObject()

                                        listOf(
                                            "xPaddingBytes",
                                            "scMaxEachPostBytes",
                                            "scMinPostsIntervalMs",
                                            "scMaxBufferedPosts",
                                            "noSSEHeader",
                                            "maxUploadSize",
                                            "sessionIDTable",
                                            "sessionIDLength"
                                        ).forEach { key ->
                                            if (rawExtra.has(key)) {
                                                cleanExtra.put(key, rawExtra.get(key))
                                            }
                                        }

                                        rawExtra.optJSONObject("xmux")?.let { xmux ->
                                            if (xmux.length() > 0) {
                                                val cleanXmux = JSONObject()
                                                listOf(
                                                    "maxConcurrency",
                                                    "maxConnections",
                                                    "cMaxReuseTimes",
                                                    "hMaxRequestTimes",
                                                    "hMaxReusableSecs",
                                                    "hKeepAlivePeriod"
                                                ).forEach { key ->
                                                    if (xmux.has(key)) cleanXmux.put(key, xmux.get(key))
                                                }

                                                if (cleanXmux.length() > 0) {
                                                    cleanExtra.put("xmux", cleanXmux)
                                                }
                                            }
                                        }

                                        rawExtra.optJSONObject("quicParams")?.let { quicParams ->
                                            if (quicParams.has("congestion") && quicParams.length() >= 3) {
                                                cleanExtra.put("quicParams", quicParams)
                                            }
                                        }

                                        if (cleanExtra.length() > 0) {
                                            put("extra", cleanExtra)
                                            Log.i(TAG, "XHTTP extra cleaned: ${cleanExtra.keys().asSequence().joinToString()}")
                                        } else {
                                            Log.i(TAG, "XHTTP extra was empty after cleanup, skipping")
                                        }
                                    } catch (e: Exception) {
                                        Log.w(TAG, "Invalid XHTTP extra JSON: ${e.message}")
                                    }
                                }

                                // An x_padding_bytes query value is added to extra, creating extra
                                // if the filtered one was skipped. It never overrides an
                                // xPaddingBytes taken from the extra JSON.
                                val xPaddingBytes = parsed["x_padding_bytes"] ?: ""

                                if (xPaddingBytes.isNotBlank()) {
                                    val extraJson = optJSONObject("extra") ?: JSONObject().also { put("extra", it) }
                                    if (!extraJson.has("xPaddingBytes")) {
                                        extraJson.put("xPaddingBytes", xPaddingBytes)
                                    }
                                }

                                // sit and sil are written at the top level of xhttpSettings: as
                                // numbers when they parse as Int, so "8" gives 8, and otherwise as
                                // the raw strings.
                                if (sessionIDTable.isNotBlank()) {
                                    put("sessionIDTable", sessionIDTable.toIntOrNull() ?: sessionIDTable)
                                }
                                if (sessionIDLength.isNotBlank()) {
                                    put("sessionIDLength", sessionIDLength.toIntOrNull() ?: sessionIDLength)
                                }
                            })
                        }
                    }

                    // These fixed TCP socket options, and the disabled mux below, apply to every
                    // vless outbound whatever its transport.
                    put("sockopt", JSONObject().apply {
                        put("tcpKeepAliveInterval", 15)
                        put("tcpKeepAliveIdle", 30)
                        put("tcpNoDelay", true)
                        put("tcpFastOpen", true)
                    })
                })
                put("mux", JSONObject().apply { put("enabled", false) })
            }
        } catch (e: Exception) {
            Log.e(TAG, "parseVlessOutbound error: ${e.message}", e)
            null
        }
    }

    private fun parseVlessUrl(input: String): Map<String, String>? {
        return try {
            val noFragment = input.substringBefore("#")
            if (!noFragment.startsWith("vless://", ignoreCase = true)) return null
            val rawNoScheme = noFragment.substring("vless://".length)
            val qIdx = rawNoScheme.indexOf('?')
            val withAuthority = if (qIdx >= 0) rawNoScheme.substring(0, qIdx) else rawNoScheme
            val query = if (qIdx >= 0) rawNoScheme.substring(qIdx + 1) else ""

            val atIdx = withAuthority.lastIndexOf('@')
            if (atIdx < 0) return null
            val id = decode(withAuthority.substring(0, atIdx))
            val authority = withAuthority.substring(atIdx + 1)

            val address: String
            val port: String
            // A bracketed IPv6 address is taken as written, without URL-decoding. Any other host
            // must contain a ':' or the link is rejected. A blank port becomes "443" below, so
            // both "[::1]" and "host:" get "443".
            if (authority.startsWith("[")) {
                val closingBracket = authority.indexOf(']')
                if (closingBracket < 0) return null
                address = authority.substring(1, closingBracket)
                port = authority.substring(closingBracket + 1).removePrefix(":")
            } else {
                val lastColon = authority.lastIndexOf(':')
                if (lastColon < 0) return null
                address = decode(authority.substring(0, lastColon))
                port = authority.substring(lastColon + 1)
            }
            if (address.isBlank()) return null

            val map = mutableMapOf(
                "id" to id,
                "address" to address,
                "port" to port.ifBlank { "443" }
            )
            // Bare keys map to "", a repeated key keeps its last value, and an "address" key is
            // dropped so the query cannot override the host from the authority.
            if (query.isNotBlank()) {
                query.split("&").forEach { part ->
                    if (part.isBlank()) return@forEach
                    val idx = part.indexOf('=')
                    val rawKey = if (idx >= 0) part.substring(0, idx) else part
                    val rawVal = if (idx >= 0) part.substring(idx + 1) else ""
                    val key = decode(rawKey)
                    val value = decode(rawVal)
                    if (key.isNotBlank() && !key.equals("address", ignoreCase = true)) {
                        map[key] = value
                    }
                }
            }
            // The type is lowercased and trimmed, splithttp is folded into xhttp, and a missing
            // type becomes "tcp"; " WS " gives "ws". "h2" stays "h2" here and becomes "http" only
            // in mapTransportType.
            map["type"] = when (map["type"]?.lowercase()?.trim()) {
                "xhttp", "splithttp" -> "xhttp"
                "h2" -> "h2"
                else -> map["type"]?.lowercase()?.trim() ?: "tcp"
            }
            map
        } catch (e: Exception) {
            Log.e(TAG, "parseVlessUrl error: ${e.message}", e)
            null
        }
    }

    private fun parseVmessOutbound(input: String): JSONObject? {
        return try {
            val b64 = input.removePrefix("vmess://").substringBefore("#").trim()
            val decoded = try {
                String(Base64.decode(b64, Base64.NO_WRAP), StandardCharsets.UTF_8)
            } catch (_: Exception) {
                String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8)
            }
            val json = JSONObject(decoded)

            val networkType = mapTransportType(json.optString("net", "tcp"))
            val path = json.optString("path", "/")
            val host = json.optString("host", "")
            val tlsMode = json.optString("tls", "")
            val sni = json.optString("sni", "").ifBlank { host }

            JSONObject().apply {
                put("tag", "proxy")
                put("protocol", "vmess")
                put("settings", JSONObject().apply {
                    put("vnext", JSONArray().apply {
                        put(JSONObject().apply {
                            put("address", json.optString("add", ""))
                            put("port", json.optInt("port", 443))
                            put("users", JSONArray().apply {
                                put(JSONObject().apply {
                                    put("id", json.optString("id", ""))
                                    put("alterId", json.optInt("aid", 0))
                                    put("security", json.optString("scy", "auto"))
                                })
                            })
                        })
                    })
                })
                put("streamSettings", JSONObject().apply {
                    put("network", networkType)
                    if (tlsMode == "tls" || tlsMode == "xtls") {
                        put("security", "tls")
                        put("tlsSettings", JSONObject().apply {
                            if (sni.isNotBlank()) put("serverName", sni)
                            val fp = json.optString("fp", "")
                            if (fp.isNotBlank()) put("fingerprint", fp)
                        })
                    } else {
                        put("security", "none")
                    }
                    // gRPC uses the path field as its service name, and the tcp header type comes
                    // from the "type" field, defaulting to "none".
                    when (networkType) {
                        "ws" -> put("wsSettings", JSONObject().apply {
                            put("path", path.ifBlank { "/" })
                            if (host.isNotBlank()) put("headers", JSONObject().apply { put("Host", host) })
                        })
                        "grpc" -> put("grpcSettings", JSONObject().apply {
                            put("serviceName", path)
                            put("idleTimeout", 30)
                            put("healthCheckTimeout", 10)
                            put("permitWithoutStream", true)
                        })
                        "tcp" -> put("tcpSettings", JSONObject().apply {
                            put("header", JSONObject().apply { put("type", json.optString("type", "none")) })
                        })
                    }
                    // Same socket options and disabled mux as the vless builder.
                    put("sockopt", JSONObject().apply {
                        put("tcpKeepAliveInterval", 15)
                        put("tcpKeepAliveIdle", 30)
                        put("tcpNoDelay", true)
                        put("tcpFastOpen", true)
                    })
                })
                put("mux", JSONObject().apply { put("enabled", false) })
            }
        } catch (e: Exception) {
            Log.e(TAG, "parseVmessOutbound error: ${e.message}", e)
            null
        }
    }

    private fun putIfNotBlank(json: JSONObject, key: String, value: String) {
        if (value.isNotBlank()) json.put(key, value)
    }

    /**
     * Normalises transport names: "SplitHTTP" gives "xhttp", "raw" or "" gives "tcp", and "h2"
     * gives "http". Anything else is returned lowercased and trimmed.
     */
    private fun mapTransportType(raw: String): String {
        return when (raw.lowercase().trim()) {
            "xhttp", "splithttp" -> "xhttp"
            "tcp", "raw", "" -> "tcp"
            "h2" -> "http"
            else -> raw.lowercase().trim()
        }
    }

    /**
     * URL-decodes as UTF-8 but first escapes '+', so a literal plus survives instead of becoming a
     * space: "a+b" stays "a+b", while "a%20b" becomes "a b". A malformed escape such as "%zz"
     * makes the decoder throw, and the input is then returned unchanged.
     */
    private fun decode(input: String): String =
        try {
            URLDecoder.decode(input.replace("+", "%2B"), "UTF-8")
        } catch (e: Exception) {
            input
        }

    /**
     * Strips all whitespace, maps URL-safe '-' and '_' to '+' and '/', and pads to a multiple of
     * four. A 10-character payload gets (4 - 2) % 4 = 2 '=' characters, and a 12-character one
     * gets none. The result is read as UTF-8 and trimmed, or null when decoding throws.
     */
    private fun decodeBase64Subscription(raw: String): String? {
        return try {
            val cleaned = raw.replace("""\s+""".toRegex(), "")
            val normalized = cleaned
                .replace("-", "+")
                .replace("_", "/")
            val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
            String(
                Base64.decode(
                    padded,
                    Base64.DEFAULT
                ),
                StandardCharsets.UTF_8
            ).trim()
        } catch (e: Exception) {
            Log.e(TAG, "Base64 decode failed", e)
            null
        }
    }

    private fun decodeUrlSafeBase64(raw: String): String? {
        return try {
            val cleaned = raw.replace("""\s+""".toRegex(), "")
            val normalized = cleaned.replace("-", "+").replace("_", "/")
            val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
            String(
                Base64.decode(padded, Base64.NO_WRAP),
                StandardCharsets.UTF_8
            ).trim()
        } catch (e: Exception) {
            Log.e(TAG, "URL-safe base64 decode failed: ${e.message}")
            null
        }
    }

    private fun parseAmneziaWgOutbound(input: String): JSONObject? {
        return try {
            val b64 = input.removePrefix("vpn://").substringBefore("#").trim()
            val decoded = decodeUrlSafeBase64(b64)
            if (decoded == null) {
                Log.e(TAG, "AWG base64 decode failed for payload length=${b64.length}")
                return null
            }
            Log.i(TAG, "AWG decoded INI (${decoded.length} chars):")
            // Only the key part of each line is logged; values may hold private keys
            decoded.lines().take(5).forEach { line -> Log.i(TAG, "  ${line.substringBefore("=")}") }

            val interfaceFields = mutableMapOf<String, String>()
            val peerFields = mutableMapOf<String, String>()
            var currentSection = ""
            var remark = ""
            for (rawLine in decoded.lines()) {
                val line = rawLine.trim()
                if (line.isEmpty()) continue
                if (line.startsWith("#")) { remark = line.removePrefix("#").trim(); continue }
                if (line.equals("[Interface]", ignoreCase = true)) { currentSection = "interface"; continue }
                if (line.equals("[Peer]", ignoreCase = true)) { currentSection = "peer"; continue }
                if (line.contains("=")) {
                    val idx = line.indexOf('=')
                    val key = line.substring(0, idx).trim()
                    val value = line.substring(idx + 1).trim()
                    when (currentSection) {
                        "interface" -> interfaceFields[key] = value
                        "peer" -> peerFields[key] = value
                    }
                }
            }

            // PrivateKey, the peer's PublicKey and Endpoint are required; any one missing logs and
            // returns null.
            val privateKey = interfaceFields["PrivateKey"] ?: run {
                Log.e(TAG, "AWG: missing PrivateKey"); return null
            }
            val peerPubKey = peerFields["PublicKey"] ?: run {
                Log.e(TAG, "AWG: missing PublicKey"); return null
            }
            val endpoint = peerFields["Endpoint"] ?: run {
                Log.e(TAG, "AWG: missing Endpoint"); return null
            }
            val address = interfaceFields["Address"] ?: "10.8.1.2/32"
            val dns = interfaceFields["DNS"] ?: "9.9.9.9, 149.112.112.112"
            val mtu = interfaceFields["MTU"]?.toIntOrNull() ?: 1380

            val serverHost = endpoint.substringBeforeLast(":")
            val serverPort = endpoint.substringAfterLast(":").toIntOrNull() ?: 51820

            // Whether HeaderProtectionKey is present decides the version label in the log and
            // which optional fields are copied below.
            val hasHeaderProtectionKey = interfaceFields.containsKey("HeaderProtectionKey")
            Log.i(TAG, "AWG parsed: endpoint=$endpoint, " +
                "version=${if (hasHeaderProtectionKey) "3.1" else "2.0"}, remark=$remark")
            Log.i(TAG, "AWG params: Jc=${interfaceFields["Jc"]}, S1=${interfaceFields["S1"]}, H1=${interfaceFields["H1"]}, HPK=$hasHeaderProtectionKey")

            val awgSettings = JSONObject()

            awgSettings.put("secretKey", privateKey)

            awgSettings.put("address", JSONArray().apply { put(address) })

            awgSettings.put("mtu", mtu)

            val dnsArr = JSONArray()
            // DNS is a comma-separated list with blanks dropped, so the default gives two entries.
            dns.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { dnsArr.put(it) }
            awgSettings.put("dns", dnsArr)

            // A single peer is written with full IPv4 and IPv6 allowed ranges and a keepAlive of
            // 25. Any AllowedIPs or keepalive keys in the INI are not read.
            val peersArr = JSONArray()
            val peerObj = JSONObject()
            peerObj.put("publicKey", peerPubKey)
            peerObj.put("endpoint", "$serverHost:$serverPort")
            val allowedIPs = JSONArray()
            allowedIPs.put("0.0.0.0/0")
            allowedIPs.put("::/0")
            peerObj.put("allowedIPs", allowedIPs)
            peerObj.put("keepAlive", 25)
            peersArr.put(peerObj)
            awgSettings.put("peers", peersArr)

            // These integer fields are written under lowercased names, and a non-numeric value
            // becomes 0, so "Jc = x" gives jc 0.
            for (key in listOf("Jc", "Jmin", "Jmax", "S1", "S2", "S3", "S4")) {
                interfaceFields[key]?.let { value ->
                    awgSettings.put(key.lowercase(), value.toIntOrNull() ?: 0)
                }
            }

            // An H value with no '-' is written as a Long when it parses, otherwise as the string.
            // A value containing '-', such as "100-200", is always kept as the string.
            for (key in listOf("H1", "H2", "H3", "H4")) {
                interfaceFields[key]?.let { value ->
                    val fieldName = key.lowercase()
                    if (!value.contains("-")) {
                        awgSettings.put(fieldName, value.toLongOrNull() ?: value)
                    } else {
                        awgSettings.put(fieldName, value)
                    }
                }
            }

            // I1 is copied only for configs without HeaderProtectionKey. The seven
            // HeaderProtectionKey-related fields are copied only for configs that have it, each as
            // its raw string.
            if (!hasHeaderProtectionKey) {
                interfaceFields["I1"]?.let { awgSettings.put("i1", it) }
            }

            if (hasHeaderProtectionKey) {
                interfaceFields["HeaderProtectionKey"]?.let { awgSettings.put("headerProtectionKey", it) }
                interfaceFields["ContentPaddingAddition"]?.let { awgSettings.put("contentPaddingAddition", it) }
                interfaceFields["RekeyAfterTime"]?.let { awgSettings.put("rekeyAfterTime", it) }
                interfaceFields["RekeyTimeout"]?.let { awgSettings.put("rekeyTimeout", it) }
                interfaceFields["RejectAfterTime"]?.let { awgSettings.put("rejectAfterTime", it) }
                interfaceFields["KeepaliveTimeout"]?.let { awgSettings.put("keepaliveTimeout", it) }
                interfaceFields["MaxHandshakeAttempts"]?.let { awgSettings.put("maxHandshakeAttempts", it) }
            }

            // These two flags are true only for "on" or "true" in any letter case, and false for
            // any other value.
            interfaceFields["RandomTrailers"]?.let { awgSettings.put("randomTrailers", it.equals("on", true) || it.equals("true", true)) }
            interfaceFields["DisableCookies"]?.let { awgSettings.put("disableCookies", it.equals("on", true) || it.equals("true", true)) }

            JSONObject().apply {
                put("tag", "proxy")
                put("protocol", "amneziawg")
                put("settings", awgSettings)
            }
        } catch (e: Exception) {
            Log.e(TAG, "parseAmneziaWgOutbound error: ${e.message}", e)
            null
        }
    }

    fun saveAwgIniConfig(context: Context, rawSub: String, preferredKey: String?): Boolean {
        val awgKeys = listOf("amneziawg", "amneziawg_2", "amneziawg_3", "awg", "vpn")
        if (preferredKey?.lowercase() !in awgKeys) return false
        return try {
            var decoded = rawSub.trim()
            if (!decoded.contains("://")) {
                decoded = decodeBase64Subscription(decoded) ?: return false
            }
            val targetV31 = preferredKey?.lowercase() == "amneziawg_3"
            val vpnLines = decoded.lines()
                .map { it.trim() }
                .filter { it.startsWith("vpn://", ignoreCase = true) }
            // Prefer a config whose version (HeaderProtectionKey present or not) matches the requested key
            val selectedLine = vpnLines.firstOrNull { line ->
                val b64 = line.removePrefix("vpn://").substringBefore("#").trim()
                    .replace("-", "+").replace("_", "/")
                try {
                    val txt = String(Base64.decode(b64, Base64.DEFAULT), Charsets.UTF_8)
                    val has31 = txt.contains("HeaderProtectionKey")
                    if (targetV31) has31 else !has31
                } catch (e: Exception) { false }
            } ?: vpnLines.firstOrNull() ?: return false
            val raw = decodeUrlSafeBase64(selectedLine.removePrefix("vpn://").substringBefore("#").trim()) ?: run {
                Log.e(TAG, "AWG INI decode failed")
                return false
            }
            // mkdirs creates the xray folder when needed, and writeText replaces any earlier file.
            // The file holds the full INI text, private key included.
            val file = File(context.filesDir, "xray/awg_config.ini")
            file.parentFile?.mkdirs()
            file.writeText(raw, Charsets.UTF_8)
            Log.i(TAG, "AWG INI saved: ${file.absolutePath} (${raw.length} chars)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "saveAwgIniConfig error: ${e.message}", e)
            false
        }
    }

}
