package com.taldelor.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

// The example: turns the subscription file named by -DsubscriptionFile into a config, under Robolectric as the Android host
@RunWith(RobolectricTestRunner::class)
class ConvertSubscription {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication()
        fun prop(name: String): String? = System.getProperty(name)
        val content = File(prop("subscriptionFile") ?: "examples/subscription.txt").readText()
        val preferredProtocolKey = prop("preferredProtocolKey")

        val config = VlessConfigParser.parseSubscriptionToConfig(
            context,
            content,
            enableRuRouting = prop("enableRuRouting")?.toBoolean() ?: true,
            preferredProtocolKey = preferredProtocolKey,
            dnsPreset = prop("dnsPreset") ?: "hybrid",
            customDns1 = prop("customDns1") ?: "",
            customDns2 = prop("customDns2") ?: "",
            enableAdBlock = prop("enableAdBlock")?.toBoolean() ?: false,
            activateExtFilter = prop("activateExtFilter")?.toBoolean() ?: false,
            enableReserved = prop("enableReserved")?.toBoolean() ?: false,
            reservedBytes = prop("reservedBytes")?.split(",") ?: emptyList(),
            enableProxy = prop("enableProxy")?.toBoolean() ?: false
        )
        println(config ?: "No config came back for this subscription.")

        if (preferredProtocolKey != null) {
            val saved = VlessConfigParser.saveAwgIniConfig(context, content, preferredProtocolKey)
            println("saveAwgIniConfig returned $saved")
            if (saved) println(File(context.filesDir, "xray/awg_config.ini").readText())
        }
    }
}
