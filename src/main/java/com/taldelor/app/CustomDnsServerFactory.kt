package com.taldelor.app

import android.util.Log
import org.json.JSONObject

// Turns a DNS server that the user typed into one entry of the config's dns.servers
object CustomDnsServerFactory {

    private const val TAG = "CustomDnsServerFactory"

    private val urlSchemes = setOf("https", "https+local", "tls", "quic", "quic+local", "tcp", "tcp+local")

    fun create(input: String): JSONObject? {
        val value = input.trim()
        if (value.isEmpty()) return null
        if (value.any { it.isWhitespace() }) {
            Log.w(TAG, "Custom DNS ignored, white space inside: $value")
            return null
        }

        if (value.contains("://")) {
            val scheme = value.substringBefore("://").lowercase()
            if (scheme !in urlSchemes || value.substringAfter("://").isEmpty()) {
                Log.w(TAG, "Custom DNS ignored, unsupported URL: $value")
                return null
            }
            return JSONObject().apply {
                put("address", value)
                put("skipFallback", false)
            }
        }

        val host: String
        val portText: String?
        when {
            value.startsWith("[") -> {
                val closingBracket = value.indexOf(']')
                val rest = if (closingBracket < 0) "" else value.substring(closingBracket + 1)
                if (closingBracket < 0 || (rest.isNotEmpty() && !rest.startsWith(":"))) {
                    Log.w(TAG, "Custom DNS ignored, bad IPv6 address: $value")
                    return null
                }
                host = value.substring(1, closingBracket)
                portText = if (rest.isEmpty()) null else rest.substring(1)
            }
            value.count { it == ':' } > 1 -> {
                host = value
                portText = null
            }
            else -> {
                host = value.substringBefore(":")
                portText = if (value.contains(":")) value.substringAfter(":") else null
            }
        }

        val port = if (portText == null) 53 else portText.toIntOrNull()
        if (host.isEmpty() || port == null || port !in 1..65535) {
            Log.w(TAG, "Custom DNS ignored, bad host or port: $value")
            return null
        }
        return JSONObject().apply {
            put("address", host)
            put("port", port)
            put("skipFallback", false)
        }
    }
}
