package com.taldelor.app

import org.json.JSONArray
import org.json.JSONObject

// Domains that the ads lists hold but whose blocking breaks ordinary use; Xray takes the first rule that matches,
// so these rules go before the blocked-ads and blocked-custom ones
object AdBlockAllowlist {

    private val allowedDomains = listOf(
        "domain:googleadservices.com",
        "domain:app-measurement.com"
    )

    fun addRoutingRules(rules: JSONArray, isXtlsVision: Boolean) {
        // The vision outbound carries no UDP: that goes through proxy-udp
        if (isXtlsVision) {
            rules.put(JSONObject().apply {
                put("type", "field")
                put("network", "udp")
                put("outboundTag", "proxy-udp")
                put("domain", JSONArray(allowedDomains))
            })
        }
        rules.put(JSONObject().apply {
            put("type", "field")
            put("outboundTag", "proxy")
            put("domain", JSONArray(allowedDomains))
        })
    }
}
