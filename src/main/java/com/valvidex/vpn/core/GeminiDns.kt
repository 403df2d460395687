package com.valvidex.vpn.core

import com.valvidex.vpn.data.Prefs

/** DNS-серверы и правила для доменов Google (Gemini и др.). */
object GeminiDns {

    /**
     * The two built-in options hold the same two servers and differ only in which comes first.
     */
    data class Option(val name: String, val servers: List<String>)

    /** Встроенные варианты DNS-серверов. */
    val options = listOf(
        Option("Comss DNS (основной)", listOf("83.220.169.155", "212.109.195.93")),
        Option("Comss DNS (резервный)", listOf("212.109.195.93", "83.220.169.155")),
    )

    /** Адрес DNS внутри TUN. */
    const val TUN_DNS = "10.10.14.2"

    /** Домены Google, для которых используется выбранный DNS. */
    val dnsDomains = listOf(
        "domain:google.com",
        "domain:google",             // TLD .google
        "domain:googleapis.com",
        "domain:gstatic.com",
        "domain:googleusercontent.com",
        "domain:google.dev",
        "domain:withgoogle.com",
        "domain:deepmind.com",
        "domain:gvt1.com",
        "domain:gvt2.com",
    )

    val proxyIps = listOf("203.0.113.1", "203.0.113.2", "203.0.113.3", "203.0.113.4")

    /**
     * A stored index outside the options, whether negative or too large, falls back to the first
     * option.
     */
    fun current(): Option = options.getOrElse(Prefs.geminiDns) { options.first() }
}
