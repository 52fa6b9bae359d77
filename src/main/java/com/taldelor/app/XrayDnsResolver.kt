package com.taldelor.app

import org.json.JSONArray
import org.json.JSONObject

// Lets Xray's own DNS module (the "dns" block of the config) answer the DNS queries that apps send through the socks inbound
object XrayDnsResolver {

    fun addOutbound(outbounds: JSONArray) {
        outbounds.put(JSONObject().apply {
            put("tag", "dns-out")
            put("protocol", "dns")
        })
    }

    // Only queries from the socks inbound: the DNS module's own queries come under "dns-in" and must not loop back here
    fun addRoutingRule(rules: JSONArray) {
        rules.put(JSONObject().apply {
            put("type", "field")
            put("inboundTag", JSONArray().apply { put("socks-in") })
            put("port", "53")
            put("outboundTag", "dns-out")
        })
    }

    fun configureDns(dns: JSONObject) {
        dns.put("tag", "dns-in")
    }
}
