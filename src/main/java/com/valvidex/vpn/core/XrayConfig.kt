/*
 * Builds the JSON configs handed to the Xray core as strings. build and buildBypass share base,
 * which appends direct, block, dns-out and, in bypass mode, fragment outbounds after the proxy
 * outbounds it receives, then adds SOCKS and TUN inbounds, routing rules, DNS servers and stats
 * policy. Most switches are read from Prefs at build time, so a config reflects the settings of
 * that moment. Proxy outbounds come from a profile's raw JSON through rawOutbounds or are
 * assembled from its fields by outbound. buildForDelay skips base and keeps only what a delay
 * measurement needs.
 */
package com.valvidex.vpn.core

import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.ServerProfile
import org.json.JSONArray
import org.json.JSONObject

/** Конфиги Xray: VPN через сервер, обход DPI без сервера и замер задержки. */
object XrayConfig {
    /** SOCKS-вход ядра; через него проверяется IP при подключении. */
    const val SOCKS_PORT = 10808
    /**
     * The same value is used by the Android TUN builder and by the core's tun inbound, so both
     * sides agree on packet size.
     */
    const val TUN_MTU = 1500
    /**
     * Outbound protocols that are never picked as the proxy outbound.
     */
    private val service = setOf("freedom", "blackhole", "dns", "loopback")

    /** VPN: TUN и SOCKS 127.0.0.1:10808 → outbound «proxy» сервера [p] (первым). */
    fun build(p: ServerProfile): String =
        base(if (p.isJson) rawOutbounds(p, forDelay = false) else JSONArray().put(outbound(p)), bypass = false).toString()

    /** Обход без VPN-сервера: DpiBypass.domains → фрагментация, остальное напрямую. */
    fun buildBypass(): String = base(JSONArray(), bypass = true).toString()

    /** Для Libv2ray.measureOutboundDelay: замеряется первый outbound, поэтому сервер [p] идёт первым. */
    fun buildForDelay(p: ServerProfile): String =
        if (p.isJson) JSONObject(p.rawJson).put("outbounds", rawOutbounds(p, forDelay = true)).toString()
        else JSONObject().put("log", XrayLog.config())
            .put("outbounds", JSONArray().put(outbound(p)).put(freedom("direct"))).toString()

    /**
     * outbounds is changed in place, and the caller's entries stay first. The core treats the
     * first outbound as the default for unmatched traffic, so in bypass mode, where the list
     * starts empty, unmatched traffic uses "direct".
     */
    private fun base(outbounds: JSONArray, bypass: Boolean): JSONObject {
        outbounds.put(freedom("direct")).put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
            .put(JSONObject().put("tag", "dns-out").put("protocol", "dns"))
        // Fragment packets, length and interval come from the current DpiBypass settings.
        if (bypass) DpiBypass.current().let { s ->
            outbounds.put(freedom("fragment").apply {
                getJSONObject("settings").put("fragment", JSONObject().put("packets", s.packets).put("length", s.length).put("interval", s.interval))
            })
        }
        // One sniffing object is shared by both inbounds, so domains can be recovered from TLS,
        // HTTP or QUIC traffic for the domain rules.
        val sniffing = JSONObject().put("enabled", Prefs.sniffing).put("destOverride", JSONArray(listOf("http", "tls", "quic")))
        val inbounds = JSONArray()
            .put(JSONObject().put("tag", "socks").put("listen", "127.0.0.1").put("port", SOCKS_PORT).put("protocol", "socks")
                .put("settings", JSONObject().put("auth", "noauth").put("udp", true)).put("sniffing", sniffing))
            .put(JSONObject().put("tag", "tun").put("protocol", "tun")
                .put("settings", JSONObject().put("name", "tun0").put("MTU", TUN_MTU)).put("sniffing", sniffing))
        // DNS внутри TUN (GeminiDns.TUN_DNS) отвечает само ядро.
        val rules = JSONArray().put(JSONObject().put("ip", JSONArray(listOf(GeminiDns.TUN_DNS))).put("port", "53").put("outboundTag", "dns-out"))
        // Rules are matched in order, so the ad block takes effect before the direct rules below.
        if (Prefs.blockAds) rules.put(rule("domain", listOf("geosite:category-ads-all"), "block"))
        // Russia routing applies only when a server is used. IPIfNonMatch resolves a domain that
        // matched no domain rule and retries it against the geoip rules.
        val russia = !bypass && Prefs.routingMode != 0
        if (bypass) rules.put(rule("domain", DpiBypass.domains, "fragment"))
        if (russia) rules.put(rule("domain", listOf("domain:ru", "domain:su", "domain:xn--p1ai"), "direct"))
            .put(rule("ip", listOf("geoip:private", "geoip:ru"), "direct"))
        val servers = JSONArray()
        // Gemini DNS servers answer only for GeminiDns.dnsDomains; Prefs.dns, added last, handles
        // all other names.
        if (Prefs.geminiEnabled) GeminiDns.current().servers.forEach {
            servers.put(JSONObject().put("address", it).put("domains", JSONArray(GeminiDns.dnsDomains)))
        }
        servers.put(Prefs.dns)
        // stats plus the outbound policy turn on the per-outbound byte counters that the service's
        // tick reads for the "proxy" tag.
        return JSONObject().put("log", XrayLog.config()).put("inbounds", inbounds).put("outbounds", outbounds)
            .put("routing", JSONObject().put("domainStrategy", if (russia) "IPIfNonMatch" else "AsIs").put("rules", rules))
            .put("dns", JSONObject().put("servers", servers).put("queryStrategy", if (Prefs.ipv6) "UseIP" else "UseIPv4"))
            .put("stats", JSONObject())
            .put("policy", JSONObject().put("system", JSONObject().put("statsOutboundUplink", true).put("statsOutboundDownlink", true)))
    }

    /** Outbounds сырого JSON: «proxy» (или первый не служебный) — первым. */
    private fun rawOutbounds(p: ServerProfile, forDelay: Boolean): JSONArray {
        // A profile without an outbounds array yields an empty list.
        val raw = JSONObject(p.rawJson).optJSONArray("outbounds") ?: JSONArray()
        val all = (0 until raw.length()).mapNotNull { raw.optJSONObject(it) }
        // An outbound tagged "proxy" wins; otherwise the first non-service outbound is used. For
        // [freedom "direct", vless "a", vmess "proxy"] the vmess entry is picked.
        val proxy = all.firstOrNull { it.optString("tag") == "proxy" && it.optString("protocol") !in service }
            ?: all.firstOrNull { it.optString("protocol") !in service }
        // For the VPN, service outbounds are dropped because base adds its own; for delay
        // measurement all of them are kept.
        val rest = all.filter { it !== proxy && (forDelay || it.optString("protocol") !in service) }
        // put changes the profile's object and retags it "proxy" for the VPN; for delay its tag
        // stays. With no proxy found, only rest is returned.
        return JSONArray(listOfNotNull(if (forDelay) proxy else proxy?.put("tag", "proxy")) + rest)
    }

    /** Обратное к XrayJsonParser.fromConfig. */
    private fun outbound(p: ServerProfile): JSONObject {
        val out = JSONObject().put("tag", "proxy").put("protocol", p.protocol)
        // olcRTC сам поднимает локальный socks5.
        if (p.protocol == "olcrtc") return out.put("protocol", "socks").put("settings", JSONObject().put("servers",
            JSONArray().put(JSONObject().put("address", "127.0.0.1").put("port", OlcRtc.PORT))))
        val server = JSONObject().put("address", p.address).put("port", p.port)
        // vless and vmess use vnext with a user entry; every other protocol uses servers with
        // userId as the password, and shadowsocks also gets method.
        val settings = when (p.protocol) {
            "vless", "vmess" -> JSONObject().put("vnext", JSONArray().put(server.put("users", JSONArray().put(
                JSONObject().put("id", p.userId).put("flow", p.flow).put("encryption", p.encryption).apply {
                    if (p.protocol == "vmess") put("alterId", p.alterId).put("security", p.method)
                }))))
            else -> JSONObject().put("servers", JSONArray().put(server.put("password", p.userId).apply {
                if (p.protocol == "shadowsocks") put("method", p.method)
            }))
        }
        // Security and network are written as they are; only the values matched below add their
        // own settings blocks.
        val stream = JSONObject().put("network", p.network).put("security", p.security)
        when (p.security) {
            "tls" -> stream.put("tlsSettings", JSONObject().putText("serverName", p.sni).putText("fingerprint", p.fingerprint)
                .put("allowInsecure", p.insecure).apply { if (p.alpn.isNotBlank()) put("alpn", JSONArray(p.alpn.split(','))) })
            "reality" -> stream.put("realitySettings", JSONObject().putText("serverName", p.sni).putText("fingerprint", p.fingerprint)
                .put("publicKey", p.publicKey).put("shortId", p.shortId).put("spiderX", p.spiderX))
        }
        // ws and httpupgrade share one key pattern, so "ws" writes wsSettings. grpc multiMode is
        // true only for mode "multi".
        when (p.network) {
            "ws", "httpupgrade" -> stream.put("${p.network}Settings", JSONObject().put("path", p.path).put("host", p.host))
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", p.serviceName).put("multiMode", p.mode == "multi"))
            "xhttp" -> stream.put("xhttpSettings", JSONObject().put("path", p.path).put("host", p.host).putText("mode", p.mode))
            "tcp" -> if (p.headerType != "none") stream.put("tcpSettings", JSONObject().put("header", JSONObject().put("type", p.headerType)
                .put("request", JSONObject().put("path", JSONArray().put(p.path.ifBlank { "/" }))
                    .put("headers", JSONObject().put("Host", JSONArray().put(p.host))))))
        }
        return out.put("settings", settings).put("streamSettings", stream).put("mux", JSONObject().put("enabled", Prefs.mux))
    }

    /**
     * The freedom domainStrategy follows the IPv6 switch, the same way the DNS queryStrategy does.
     */
    private fun freedom(tag: String) = JSONObject().put("tag", tag).put("protocol", "freedom")
        .put("settings", JSONObject().put("domainStrategy", if (Prefs.ipv6) "UseIP" else "UseIPv4"))

    private fun rule(key: String, values: List<String>, tag: String) =
        JSONObject().put(key, JSONArray(values)).put("outboundTag", tag)

    /**
     * Blank values are left out instead of being written as empty strings.
     */
    private fun JSONObject.putText(key: String, value: String) = if (value.isNotBlank()) put(key, value) else this
}
