package com.taldelor.app

import android.util.Base64
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VlessConfigParserTest {

    private val context get() = RuntimeEnvironment.getApplication()

    private val uuid = "b831381d-6324-4d53-ad4f-8cda48b30811"
    private val realityTcp = "vless://$uuid@127.0.0.1:443?type=tcp&security=reality&flow=xtls-rprx-vision&sni=localhost&pbk=cHVibGlja2V5&sid=6ba8#reality"
    private val wsTls = "vless://$uuid@127.0.0.1:8443?type=ws&security=tls&sni=localhost&host=localhost&path=%2Fws&alpn=h2,http%2F1.1#ws"
    private val awg20Ini = "[Interface]\nPrivateKey = cHJpdmF0ZTI=\nAddress = 10.8.1.2/32\nJc = 4\nH1 = 1234\nI1 = <b 0x01>\n" +
        "[Peer]\nPublicKey = cHVibGljMg==\nEndpoint = 127.0.0.1:51820\n"
    private val awg31Ini = "[Interface]\nPrivateKey = cHJpdmF0ZTM=\nS3 = 12\nH1 = 100-200\nI1 = <b 0x01>\nHeaderProtectionKey = aHBr\n" +
        "RekeyAfterTime = 120\n[Peer]\nPublicKey = cHVibGljMw==\nEndpoint = 127.0.0.1:51821\n"

    private fun vpn(ini: String) =
        "vpn://" + Base64.encodeToString(ini.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    private fun parse(
        content: String,
        key: String? = null,
        ru: Boolean = false,
        dnsPreset: String = "hybrid",
        dns1: String = "",
        dns2: String = "",
        adBlock: Boolean = false,
        extFilter: Boolean = false,
        reserved: Boolean = false,
        reservedBytes: List<String> = emptyList(),
        proxy: Boolean = false
    ): JSONObject? = VlessConfigParser.parseSubscriptionToConfig(
        context, content, ru, key, dnsPreset, dns1, dns2, adBlock, extFilter, reserved, reservedBytes, proxy
    )?.let { JSONObject(it) }

    private fun JSONObject.proxy() = getJSONArray("outbounds").getJSONObject(0)
    private fun JSONObject.stream() = proxy().getJSONObject("streamSettings")
    private fun JSONObject.rules() = getJSONObject("routing").getJSONArray("rules").objects()
    private fun JSONObject.outboundTags() = getJSONArray("outbounds").objects().map { it.getString("tag") }
    private fun JSONObject.dnsAddresses() = getJSONObject("dns").getJSONArray("servers").objects().map { it.getString("address") }
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.strings() = (0 until length()).map { getString(it) }
    private fun List<JSONObject>.indexOfTag(tag: String) = indexOfFirst { it.optString("outboundTag") == tag }

    @Test
    fun subscriptionPlainOrBase64BecomesConfigForTheSelectedLink() {
        val plain = "$wsTls\n$realityTcp\n"
        val base64 = Base64.encodeToString(plain.toByteArray(), Base64.DEFAULT)

        assertEquals("reality", parse(plain)!!.stream().getString("security"))
        assertEquals("reality", parse(base64)!!.stream().getString("security"))
        assertEquals("ws", parse(base64, "vless_ws")!!.stream().getString("network"))
        assertNull(parse(plain, "hysteria2"))
        assertNull(parse("no links here"))
    }

    @Test
    fun vlessSecurityAndTransports() {
        val reality = parse(realityTcp)!!.stream()
        assertEquals("cHVibGlja2V5", reality.getJSONObject("realitySettings").getString("publicKey"))

        val ws = parse(wsTls)!!.stream()
        assertEquals(listOf("h2", "http/1.1"), ws.getJSONObject("tlsSettings").getJSONArray("alpn").strings())
        assertEquals("/ws", ws.getJSONObject("wsSettings").getString("path"))
        assertEquals("localhost", ws.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))

        val httpHeader = parse("vless://$uuid@127.0.0.1:80?headerType=http&host=localhost&path=%2Fh")!!.stream()
        assertEquals("none", httpHeader.getString("security"))
        val request = httpHeader.getJSONObject("tcpSettings").getJSONObject("header").getJSONObject("request")
        assertEquals("localhost", request.getJSONObject("headers").getJSONArray("Host").getString(0))

        val grpc = parse("vless://$uuid@127.0.0.1:443?type=grpc&security=tls&serviceName=svc&mode=multi")!!.stream()
        assertEquals("svc", grpc.getJSONObject("grpcSettings").getString("serviceName"))
        assertTrue(grpc.getJSONObject("grpcSettings").getBoolean("multiMode"))

        val extra = """{"xPaddingBytes":"100-1000","junk":1,"xmux":{"maxConcurrency":"16-32"}}"""
        val xhttp = parse("vless://$uuid@127.0.0.1:443?type=splithttp&security=reality&path=%2Fx&extra=" +
            java.net.URLEncoder.encode(extra, "UTF-8"))!!.stream()
        assertEquals("xhttp", xhttp.getString("network"))
        val cleanExtra = xhttp.getJSONObject("xhttpSettings").getJSONObject("extra")
        assertEquals("100-1000", cleanExtra.getString("xPaddingBytes"))
        assertFalse(cleanExtra.has("junk"))
        assertEquals("16-32", cleanExtra.getJSONObject("xmux").getString("maxConcurrency"))
    }

    @Test
    fun visionFlowAddsProxyUdpOutboundAndRule() {
        val config = parse(realityTcp)!!
        val outbounds = config.getJSONArray("outbounds")
        assertEquals("xtls-rprx-vision", outbounds.getJSONObject(0).getJSONObject("settings").getJSONArray("vnext")
            .getJSONObject(0).getJSONArray("users").getJSONObject(0).getString("flow"))
        val udp = outbounds.getJSONObject(1)
        assertEquals("proxy-udp", udp.getString("tag"))
        assertFalse(udp.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0).has("flow"))
        assertTrue(config.rules().any { it.optString("network") == "udp" && it.optString("outboundTag") == "proxy-udp" })

        assertFalse(parse(wsTls)!!.outboundTags().contains("proxy-udp"))
    }

    @Test
    fun vmessLinkIsBase64Json() {
        val json = """{"add":"127.0.0.1","port":"8443","id":"$uuid","net":"ws","path":"/vm","host":"localhost","tls":"tls"}"""
        val proxy = parse("vmess://" + Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP))!!.proxy()
        assertEquals("vmess", proxy.getString("protocol"))
        assertEquals(8443, proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port"))
        assertEquals("localhost", proxy.getJSONObject("streamSettings").getJSONObject("tlsSettings").getString("serverName"))
        assertEquals("/vm", proxy.getJSONObject("streamSettings").getJSONObject("wsSettings").getString("path"))
    }

    @Test
    fun hysteria2LinkUnderBothSchemes() {
        for (scheme in listOf("hysteria2", "hy2")) {
            val proxy = parse("$scheme://p%40ss@127.0.0.1:8444?sni=localhost&insecure=1#h")!!.proxy()
            assertEquals("hysteria", proxy.getString("protocol"))
            assertEquals(8444, proxy.getJSONObject("settings").getInt("port"))
            val stream = proxy.getJSONObject("streamSettings")
            assertEquals("p@ss", stream.getJSONObject("hysteriaSettings").getString("auth"))
            assertTrue(stream.getJSONObject("tlsSettings").getBoolean("allowInsecure"))
        }
    }

    @Test
    fun naiveProxyLinkUnderThreeSchemes() {
        for (scheme in listOf("https", "naiveproxy", "naive+https")) {
            val config = parse("$scheme://user:pass@127.0.0.1:8445", "naiveproxy")!!
            val server = config.proxy().getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
            assertEquals(8445, server.getInt("port"))
            assertEquals("pass", server.getJSONArray("users").getJSONObject(0).getString("pass"))
        }
        assertNull(parse("https://user@127.0.0.1:8445", "naiveproxy"))
    }

    @Test
    fun amneziaWgLinkBuildsOutboundForItsVersion() {
        val v20 = parse(vpn(awg20Ini))!!
        assertEquals(10809, v20.getJSONArray("inbounds").getJSONObject(0).getInt("port"))
        val s20 = v20.proxy().getJSONObject("settings")
        assertEquals("amneziawg", v20.proxy().getString("protocol"))
        assertEquals("cHJpdmF0ZTI=", s20.getString("secretKey"))
        assertEquals("127.0.0.1:51820", s20.getJSONArray("peers").getJSONObject(0).getString("endpoint"))
        assertEquals(1234L, s20.getLong("h1"))
        assertEquals("<b 0x01>", s20.getString("i1"))
        assertFalse(s20.has("headerProtectionKey"))

        val s31 = parse(vpn(awg31Ini))!!.proxy().getJSONObject("settings")
        assertEquals("aHBr", s31.getString("headerProtectionKey"))
        assertEquals("120", s31.getString("rekeyAfterTime"))
        assertEquals("100-200", s31.getString("h1"))
        assertEquals(12, s31.getInt("s3"))
        assertFalse(s31.has("i1"))

        assertNull(parse(vpn(awg20Ini.replace("PrivateKey", "Key"))))
    }

    @Test
    fun xrayDnsResolverServesEveryConfigButAmneziaWg() {
        val vless = parse(wsTls)!!
        assertTrue(vless.getJSONArray("outbounds").objects().any { it.getString("tag") == "dns-out" && it.getString("protocol") == "dns" })
        val first = vless.rules().first()
        assertEquals("dns-out", first.getString("outboundTag"))
        assertEquals(listOf("socks-in"), first.getJSONArray("inboundTag").strings())
        assertEquals("53", first.getString("port"))
        assertEquals("dns-in", vless.getJSONObject("dns").getString("tag"))

        val awg = parse(vpn(awg20Ini))!!
        assertFalse(awg.outboundTags().contains("dns-out"))
        assertTrue(awg.rules().none { it.has("inboundTag") })
        assertEquals("dns-out", awg.getJSONObject("dns").getString("tag"))
    }

    @Test
    fun routingOptionsAddTheirRules() {
        fun domains(config: JSONObject) = config.rules().flatMap { it.optJSONArray("domain")?.strings() ?: emptyList() }

        val ru = domains(parse(wsTls, ru = true)!!)
        assertTrue(ru.contains("geosite:category-gov-ru"))
        assertTrue(ru.contains("connectivitycheck.gstatic.com"))
        assertFalse(domains(parse(wsTls)!!).contains("geosite:category-gov-ru"))

        val proxyMode = parse(wsTls, ru = true, proxy = true)!!.rules()
        assertTrue(proxyMode.any { it.optString("outboundTag") == "direct" && it.optJSONArray("domain")?.strings()?.contains("geosite:google") == true })
        assertTrue(proxyMode.any { it.optString("outboundTag") == "proxy" && it.optJSONArray("domain")?.strings()?.contains("regexp:.*\\.ru$") == true })
        assertFalse(proxyMode.any { it.optJSONArray("domain")?.strings()?.contains("geosite:category-gov-ru") == true })

        assertTrue(domains(parse(wsTls, adBlock = true)!!).contains("geosite:category-ads-all"))
        assertTrue(domains(parse(wsTls, extFilter = true)!!).contains("ext:custom.dat:MYBLOCKLIST"))
        assertFalse(domains(parse(vpn(awg20Ini), adBlock = true)!!).contains("geosite:category-ads-all"))
    }

    @Test
    fun adBlockAllowlistRulesComeBeforeTheBlockRules() {
        fun allowIndex(rules: List<JSONObject>, tag: String) = rules.indexOfFirst {
            it.optString("outboundTag") == tag && it.optJSONArray("domain")?.strings()?.contains("domain:googleadservices.com") == true
        }
        val adBlock = parse(wsTls, adBlock = true)!!.rules()
        assertTrue(allowIndex(adBlock, "proxy") in 0 until adBlock.indexOfTag("blocked-ads"))
        assertEquals(-1, allowIndex(adBlock, "proxy-udp"))

        val vision = parse(realityTcp, adBlock = true)!!.rules()
        assertTrue(allowIndex(vision, "proxy-udp") in 0 until allowIndex(vision, "proxy"))

        val extOnly = parse(wsTls, extFilter = true)!!.rules()
        assertTrue(allowIndex(extOnly, "proxy") in 0 until extOnly.indexOfTag("blocked-custom"))

        assertEquals(-1, allowIndex(parse(wsTls)!!.rules(), "proxy"))
    }

    @Test
    fun dnsPresetsChooseTheirServers() {
        val expected = mapOf(
            "hybrid" to "https://dns.quad9.net/dns-query",
            "controld" to "https://freedns.controld.com/p0",
            "quad9" to "https://dns.quad9.net/dns-query",
            "adguard" to "https://dns.adguard-dns.com/dns-query",
            "udp" to "9.9.9.9"
        )
        for ((preset, second) in expected) {
            val servers = parse(wsTls, dnsPreset = preset)!!.dnsAddresses()
            assertEquals(preset, listOf("77.88.8.8", second), servers.take(2))
            assertEquals(preset, 4, servers.size)
        }
    }

    @Test
    fun customDnsEntriesStandBeforeTheFallback() {
        val servers = parse(wsTls, dnsPreset = "custom", dns1 = " tls://localhost ", dns2 = "127.0.0.5:5353")!!
            .getJSONObject("dns").getJSONArray("servers").objects()
        assertEquals(listOf("77.88.8.8", "tls://localhost", "127.0.0.5", "9.9.9.9"), servers.map { it.getString("address") })
        assertEquals(5353, servers[2].getInt("port"))
        assertFalse(servers[1].has("port"))

        for (bad in listOf("ftp://localhost", "127.0.0.1:70000", "local host", "[::1]x")) {
            assertEquals(bad, listOf("77.88.8.8", "9.9.9.9"), parse(wsTls, dnsPreset = "custom", dns1 = "", dns2 = bad)!!.dnsAddresses())
        }

        val ipv6 = parse(wsTls, dnsPreset = "custom", dns1 = "[::1]:53", dns2 = "::1")!!.getJSONObject("dns").getJSONArray("servers").objects()
        assertEquals(listOf("::1", "::1"), ipv6.subList(1, 3).map { it.getString("address") })
        assertEquals(listOf(53, 53), ipv6.subList(1, 3).map { it.getInt("port") })
    }

    @Test
    fun reservedBytesGoIntoTheAmneziaWgOutbound() {
        val reserved = parse(vpn(awg20Ini), reserved = true, reservedBytes = listOf("1", " 2", "3", "x"))!!
        assertEquals("[1,2,3]", reserved.proxy().getJSONObject("settings").getJSONArray("reserved").toString())
        assertFalse(parse(vpn(awg20Ini), reservedBytes = listOf("1", "2", "3"))!!.proxy().getJSONObject("settings").has("reserved"))
    }

    @Test
    fun saveAwgIniConfigWritesTheIniOfTheMatchingVersion() {
        val subscription = "$wsTls\n${vpn(awg20Ini)}\n${vpn(awg31Ini)}"
        val file = File(context.filesDir, "xray/awg_config.ini")

        assertTrue(VlessConfigParser.saveAwgIniConfig(context, subscription, "amneziawg_3"))
        assertEquals(awg31Ini.trim(), file.readText())
        assertTrue(VlessConfigParser.saveAwgIniConfig(context, subscription, "amneziawg"))
        assertEquals(awg20Ini.trim(), file.readText())
        assertFalse(VlessConfigParser.saveAwgIniConfig(context, subscription, "vless_ws"))
    }
}
