/*
 * Turns Xray JSON configs, given as one object or an array of objects, into ServerProfile entries
 * and rebuilds share links from profiles. parse reads each config through fromConfig, which maps
 * the first supported proxy outbound field by field and sets its link with toLink. When fromConfig
 * returns null, fallback keeps only a name, protocol, address and port. Each resulting profile
 * also stores its config text in rawJson.
 */
package com.valvidex.vpn.core

import android.util.Base64
import com.valvidex.vpn.data.ServerProfile
import org.json.JSONArray
import org.json.JSONObject

/** Parses complete standalone Xray JSON configs. */
object XrayJsonParser {
    /**
     * Only these outbound protocols can be mapped in full by fromConfig and turned into a share
     * link by toLink.
     */
    private val supported = setOf("vless", "vmess", "trojan", "shadowsocks")
    /**
     * Outbounds with these protocols are skipped when fallback picks the proxy outbound.
     */
    private val service = setOf("freedom", "blackhole", "dns", "loopback")

    /**
     * Any syntax error in the whole text yields an empty list, while a failure in one config drops
     * only that config. The index passed down counts only array items that are JSON objects, so
     * default names follow that order.
     */
    fun parse(text: String): List<ServerProfile> {
        val configs = runCatching {
            // Array items that are not objects are dropped before indexing.
            if (text.trimStart().startsWith("[")) JSONArray(text).let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }
            else listOf(JSONObject(text))
        }.getOrDefault(emptyList())
        // Keep imported objects as profiles even when they use a protocol that cannot be
        // turned into a share link; the original JSON is kept alongside.
        return configs.mapIndexedNotNull { index, config ->
            runCatching {
                (fromConfig(config, index) ?: fallback(config, index))?.copy(rawJson = config.toString())
            }.getOrNull()
        }
    }

    /**
     * Has no protocol filter beyond skipping the service protocols, so outbounds such as
     * WireGuard-style peers can still become profiles.
     */
    private fun fallback(cfg: JSONObject, index: Int): ServerProfile? {
        val outbounds = cfg.optJSONArray("outbounds") ?: return null
        val candidates = (0 until outbounds.length()).mapNotNull { outbounds.optJSONObject(it) }
        // An outbound tagged "proxy" wins; otherwise the first non-service outbound is used.
        val proxy = candidates.firstOrNull { it.optString("tag") == "proxy" && it.optString("protocol") !in service }
            ?: candidates.firstOrNull { it.optString("protocol") !in service }
            ?: return null
        val settings = proxy.optJSONObject("settings") ?: JSONObject()
        var address = settings.optString("address")
        var port = settings.optInt("port")
        (settings.optJSONArray("servers")?.optJSONObject(0) ?: settings.optJSONArray("vnext")?.optJSONObject(0))?.let { address = it.optString("address", address); port = it.optInt("port", port) }
        // An endpoint like "[::1]:51820" yields address "::1" and port 51820; without a colon the
        // address becomes the whole endpoint and the port stays unchanged.
        settings.optJSONArray("peers")?.optJSONObject(0)?.optString("endpoint")?.takeIf { it.isNotBlank() }?.let { endpoint ->
            address = endpoint.substringBeforeLast(':').trim('[', ']')
            endpoint.substringAfterLast(':').toIntOrNull()?.let { port = it }
        }
        // The name counts from 1, so index 0 gives "Сервер 1". The link hashes the config text, so
        // identical configs get identical links.
        return ServerProfile(name = cfg.optString("remarks").ifBlank { "Сервер ${index + 1}" }, protocol = proxy.optString("protocol"), address = address.ifBlank { "—" }, port = port, link = "json:${Integer.toHexString(cfg.toString().hashCode())}")
    }

    /**
     * Returns null when no supported outbound exists or it has no usable address and port, which
     * sends parse to fallback.
     */
    private fun fromConfig(cfg: JSONObject, index: Int): ServerProfile? {
        val outbounds = cfg.optJSONArray("outbounds") ?: return null
        val candidates = (0 until outbounds.length()).mapNotNull { outbounds.optJSONObject(it) }
            .filter { it.optString("protocol") in supported }
        // Same preference as fallback: the "proxy" tag first, then the first supported outbound.
        val proxy = candidates.firstOrNull { it.optString("tag") == "proxy" } ?: candidates.firstOrNull() ?: return null
        val name = cfg.optString("remarks").ifBlank { "Сервер ${index + 1}" }
        val protocol = proxy.optString("protocol")
        val settings = proxy.optJSONObject("settings") ?: JSONObject()
        val address: String; val port: Int; val userId: String; val alterId: Int; val method: String; val flow: String; val encryption: String
        if (protocol == "vless" || protocol == "vmess") {
            val server = settings.optJSONArray("vnext")?.optJSONObject(0)
            // Without vnext users, the user fields are read from settings itself.
            val user = server?.optJSONArray("users")?.optJSONObject(0) ?: settings
            address = server?.optString("address") ?: settings.optString("address")
            port = server?.optInt("port") ?: settings.optInt("port")
            userId = user.optString("id"); flow = user.optString("flow")
            encryption = user.optString("encryption").ifBlank { "none" }
            method = user.optString("security").ifBlank { "auto" }; alterId = user.optInt("alterId")
        } else {
            // Trojan and Shadowsocks read address, password and method from servers[0], or from
            // flat settings.
            val server = settings.optJSONArray("servers")?.optJSONObject(0) ?: settings
            address = server.optString("address"); port = server.optInt("port")
            userId = server.optString("password"); method = server.optString("method")
            alterId = 0; encryption = "none"; flow = ""
        }
        if (address.isBlank() || port <= 0) return null
        val stream = proxy.optJSONObject("streamSettings") ?: JSONObject()
        val rawNetwork = stream.optString("network").lowercase()
        // "raw", "tcp" and an empty value all become "tcp", and "splithttp" becomes "xhttp", so
        // links use one name for each transport.
        val network = when (rawNetwork) { "", "raw", "tcp" -> "tcp"; "splithttp" -> "xhttp"; else -> rawNetwork }
        val security = stream.optString("security").ifBlank { "none" }
        val tls = stream.optJSONObject("tlsSettings") ?: JSONObject()
        val reality = stream.optJSONObject("realitySettings") ?: JSONObject()
        // SNI and fingerprint come from realitySettings under REALITY and from tlsSettings
        // otherwise, while alpn and allowInsecure are always read from tlsSettings.
        val tlsData = if (security == "reality") reality else tls
        // For xhttp, splithttpSettings is used when xhttpSettings is absent; any other network
        // reads rawSettings, then tcpSettings.
        val transport = when (network) {
            "ws" -> stream.optJSONObject("wsSettings"); "httpupgrade" -> stream.optJSONObject("httpupgradeSettings")
            "grpc" -> stream.optJSONObject("grpcSettings"); "xhttp" -> stream.optJSONObject("xhttpSettings") ?: stream.optJSONObject("splithttpSettings")
            else -> stream.optJSONObject("rawSettings") ?: stream.optJSONObject("tcpSettings")
        } ?: JSONObject()
        val masking = transport.optJSONObject("header")
        // Host is tried from transport.host, then headers.Host, then the first Host of the HTTP
        // masking request.
        val host = transport.optString("host").ifBlank { transport.optJSONObject("headers")?.optString("Host") ?: "" }
            .ifBlank { masking?.optJSONObject("request")?.optJSONObject("headers")?.optJSONArray("Host")?.optString(0) ?: "" }
        val path = transport.optString("path").ifBlank { masking?.optJSONObject("request")?.optJSONArray("path")?.optString(0) ?: "" }
        val headerType = masking?.optString("type")?.takeIf { it.isNotBlank() }
            ?: "none"
        val serviceName = transport.optString("serviceName")
        // gRPC mode is derived from multiMode; other transports copy their mode string unchanged.
        val mode = if (network == "grpc") {
            if (transport.optBoolean("multiMode")) "multi" else "gun"
        } else transport.optString("mode")
        val profile = ServerProfile(name = name, protocol = protocol, address = address, port = port, userId = userId,
            alterId = alterId, method = method, flow = flow, encryption = encryption, network = network, headerType = headerType,
            host = host, path = path, serviceName = serviceName, mode = mode, security = security,
            sni = tlsData.optString("serverName"), fingerprint = tlsData.optString("fingerprint"),
            alpn = tls.optJSONArray("alpn")?.let { array -> (0 until array.length()).joinToString(",") { array.optString(it) } }.orEmpty(),
            publicKey = reality.optString("publicKey").ifBlank { reality.optString("password") }, shortId = reality.optString("shortId"),
            spiderX = reality.optString("spiderX"), insecure = tls.optBoolean("allowInsecure"))
        // Keep imported VLESS/VMess/Trojan/SS servers shareable even when they arrived as
        // full Xray JSON.
        return profile.copy(link = toLink(profile))
    }

    /**
     * Builds a base64 JSON payload for vmess, base64 "method:password" userinfo for shadowsocks,
     * and a URI with a query string for every other protocol.
     */
    fun toLink(p: ServerProfile): String {
        val name = LinkParser.encode(p.name)
        // IPv6 addresses contain ':', so they are bracketed to keep the port separator
        // unambiguous.
        val host = if (p.address.contains(':')) "[${p.address}]" else p.address
        return when (p.protocol) {
            "vmess" -> {
                // For gRPC the path field carries serviceName. Only security "tls" sets tls; any
                // other value, REALITY included, leaves it empty.
                val payload = JSONObject().put("v", "2").put("ps", p.name).put("add", p.address).put("port", "${p.port}").put("id", p.userId).put("aid", "${p.alterId}").put("scy", p.method).put("net", p.network).put("type", p.headerType).put("host", p.host).put("path", if (p.network == "grpc") p.serviceName else p.path).put("tls", if (p.security == "tls") "tls" else "").put("sni", p.sni).put("alpn", p.alpn).put("fp", p.fingerprint)
                "vmess://" + Base64.encodeToString(payload.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            }
            "shadowsocks" -> "ss://" + Base64.encodeToString("${p.method}:${p.userId}".toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + "@$host:${p.port}#$name"
            else -> {
                // Blank values are left out, headerType "none" is omitted, encryption is sent only
                // for vless, and linkedMapOf keeps the parameter order fixed.
                val query = linkedMapOf("type" to p.network, "security" to p.security, "encryption" to if (p.protocol == "vless") p.encryption else "", "flow" to p.flow, "sni" to p.sni, "fp" to p.fingerprint, "alpn" to p.alpn, "pbk" to p.publicKey, "sid" to p.shortId, "spx" to p.spiderX, "host" to p.host, "path" to p.path, "serviceName" to p.serviceName, "mode" to p.mode, "headerType" to if (p.headerType != "none") p.headerType else "", "allowInsecure" to if (p.insecure) "1" else "")
                    .filterValues { it.isNotBlank() }.entries.joinToString("&") { "${it.key}=${LinkParser.encode(it.value)}" }
                "${p.protocol}://${LinkParser.encode(p.userId)}@$host:${p.port}?$query#$name"
            }
        }
    }
}
