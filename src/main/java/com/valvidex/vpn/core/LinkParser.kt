/*
 * Turns shared text into ServerProfile lists: parseMany detects raw XRay JSON, base64 subscription
 * bodies or plain line-separated links, and parse dispatches each single link by scheme to a
 * per-protocol parser. parseStandard and parseShadowsocks split a URI into credential, host:port,
 * query and #fragment through splitHostPort, parseQuery and decode, while parseVmess reads a
 * base64 JSON object. Parsers return null on malformed input and parse also turns exceptions into
 * null, so bad lines are dropped without error. Every profile returned by parseMany carries the
 * given subId.
 */
package com.valvidex.vpn.core

import android.util.Base64
import com.valvidex.vpn.data.ServerProfile
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

/**
 * Analyse les liens de partage des protocoles courants en [ServerProfile].
 */
object LinkParser {

    /** Accepte XRay Json (dans-place), single link, multi-liens, ou base64 (sub). */
    fun parseMany(text: String, subId: String = ""): List<ServerProfile> {
        val trimmed = text.trim()

        // Cas XRay JSON brut
        if (trimmed.startsWith("[") || trimmed.startsWith("{")) {
            // A leading bracket or brace means XRay config, and this is checked before any base64
            // handling.
            return XrayJsonParser.parse(trimmed).map { it.copy(subId = subId) }
        }

        // Cas base64 ou liens bruts.
        val body = if (trimmed.contains("://")) trimmed else (decodeBase64(trimmed) ?: trimmed)
        // A base64 subscription may itself wrap JSON config, so the decoded body is checked again.
        if (body.trimStart().startsWith("[") || body.trimStart().startsWith("{")) {
            return XrayJsonParser.parse(body.trim()).map { it.copy(subId = subId) }
        }
        val result = mutableListOf<ServerProfile>()
        body.lineSequence().forEach { line ->
            val l = line.trim()
            if (l.isEmpty()) {
                return@forEach
            }
            // A line such as "##name: Home" renames the profile parsed just before it, and the key
            // is matched case-insensitively; a name line before any profile is ignored.
            if (l.startsWith("##")) {
                val key = l.removePrefix("##").substringBefore(':').trim().lowercase()
                val value = l.substringAfter(':', "").trim()
                if (key == "name" && value.isNotEmpty() && result.isNotEmpty()) {
                    result[result.lastIndex] = result.last().copy(name = value)
                }
                return@forEach
            }
            // Any other line starting with # is a comment.
            if (l.startsWith("#")) {
                return@forEach
            }
            val profile = parse(l)
            if (profile != null) {
                result += profile.copy(subId = subId)
            }
        }
        return result
    }

    fun isLink(text: String): Boolean {
        val t = text.trim().lowercase()
        // Matching is case-insensitive, like the startsWith(..., true) checks in parse.
        return t.startsWith("vless://") || t.startsWith("vmess://") || t.startsWith("trojan://") ||
               t.startsWith("ss://") || t.startsWith("olcrtc://")
    }

    /**
     * runCatching turns any exception from a sub-parser, such as JSON or number errors, into null.
     */
    fun parse(link: String): ServerProfile? = runCatching {
        val trimmed = link.trim()
        when {
            trimmed.startsWith("vless://", true) -> parseStandard(trimmed, "vless")
            trimmed.startsWith("trojan://", true) -> parseStandard(trimmed, "trojan")
            trimmed.startsWith("vmess://", true) -> parseVmess(trimmed)
            trimmed.startsWith("ss://", true) -> parseShadowsocks(trimmed)
            trimmed.startsWith("olcrtc://", true) -> OlcRtc.parse(trimmed)
            else -> null
        }
    }.getOrNull()

    // ---- VLESS / Trojan : URI standard ----

    private fun parseStandard(link: String, scheme: String): ServerProfile? {
        val body = link.substringAfter("://")
        val fragment = decode(body.substringAfter('#', ""))
        val noFrag = body.substringBefore('#')
        val query = parseQuery(noFrag.substringAfter('?', ""))
        val hostPart = noFrag.substringBefore('?').trimEnd('/')

        if (!hostPart.contains('@')) return null
        // Splitting on the last '@' keeps a credential that contains '@' intact.
        val credential = decode(hostPart.substringBeforeLast('@'))
        val serverPart = hostPart.substringAfterLast('@')
        val (host, port) = splitHostPort(serverPart) ?: return null

        // Without a security parameter, trojan defaults to tls and vless to none.
        val security = query["security"].orEmpty().ifBlank {
            when (scheme) {
                "trojan" -> "tls"
                else -> "none"
            }
        }

        return ServerProfile(
            name = fragment.ifBlank { "$host:$port" },
            protocol = scheme,
            address = host,
            port = port,
            userId = credential,
            flow = query["flow"].orEmpty(),
            encryption = query["encryption"].orEmpty().ifBlank { "none" },
            network = normalizeNetwork(query["type"]),
            headerType = query["headerType"].orEmpty().ifBlank { "none" },
            host = query["host"].orEmpty(),
            path = query["path"].orEmpty(),
            serviceName = query["serviceName"].orEmpty(),
            mode = query["mode"].orEmpty(),
            security = security,
            sni = query["sni"] ?: query["peer"].orEmpty(),
            fingerprint = query["fp"].orEmpty(),
            alpn = query["alpn"].orEmpty(),
            publicKey = query["pbk"].orEmpty(),
            shortId = query["sid"].orEmpty(),
            spiderX = query["spx"].orEmpty(),
            insecure = query["allowInsecure"] == "1" || query["insecure"] == "1",
            link = link
        )
    }

    // ---- VMess : lien base64(JSON) ----

    private fun parseVmess(link: String): ServerProfile? {
        // The payload is base64 of a JSON object with keys such as add, port, id and ps; a missing
        // or non-numeric port returns null.
        val payload = link.substringAfter("://").substringBefore('#')
        val json = decodeBase64(payload) ?: return null
        val o = JSONObject(json)
        val address = o.optString("add")
        val port = o.optString("port").toIntOrNull() ?: return null
        // Only "tls" or "reality" are kept as security; any other value becomes "none".
        val tls = o.optString("tls")
        return ServerProfile(
            name = o.optString("ps").ifBlank { "$address:$port" },
            protocol = "vmess",
            address = address,
            port = port,
            userId = o.optString("id"),
            alterId = o.optString("aid").toIntOrNull() ?: 0,
            method = o.optString("scy").ifBlank { "auto" },
            network = normalizeNetwork(o.optString("net")),
            headerType = o.optString("type").ifBlank { "none" },
            host = o.optString("host"),
            path = o.optString("path"),
            serviceName = if (o.optString("net") == "grpc") o.optString("path") else "",
            security = tls.takeIf { it == "tls" || it == "reality" }.orEmpty().ifBlank { "none" },
            sni = o.optString("sni"),
            fingerprint = o.optString("fp"),
            alpn = o.optString("alpn"),
            link = link
        )
    }

    // ---- Shadowsocks : method:password@host:port ----

    private fun parseShadowsocks(link: String): ServerProfile? {
        val body = link.substringAfter("://")
        val fragment = decode(body.substringAfter('#', ""))
        // Query parameters and a trailing slash are discarded here.
        var noFrag = body.substringBefore('#').substringBefore('?').trimEnd('/')

        // In the fully encoded form, method:password@host:port is base64 as a whole, so no '@'
        // appears until it is decoded.
        if ('@' !in noFrag) {
            noFrag = decodeBase64(noFrag) ?: return null
        }
        val userPart = noFrag.substringBeforeLast('@')
        var method: String
        var password: String
        val decodedUser = decode(userPart)
        // If the URL-decoded user part has no colon, it is treated as base64 of method:password.
        if (':' in decodedUser) {
            method = decodedUser.substringBefore(':')
            password = decodedUser.substringAfter(':')
        } else {
            val raw = decodeBase64(userPart) ?: return null
            method = raw.substringBefore(':')
            password = raw.substringAfter(':')
        }
        val serverPart = noFrag.substringAfterLast('@')
        val (host, port) = splitHostPort(serverPart) ?: return null

        return ServerProfile(
            name = fragment.ifBlank { "$host:$port" },
            protocol = "shadowsocks",
            address = host,
            port = port,
            userId = password,
            method = method,
            link = link
        )
    }

    /**
     * Empty or missing and raw map to tcp, http and splithttp map to xhttp, and any other name is
     * kept lowercased.
     */
    private fun normalizeNetwork(v: String?): String = when (val n = v?.lowercase()) {
        "", null -> "tcp"
        "http", "splithttp" -> "xhttp"
        "tcp", "raw" -> "tcp"
        else -> n
    }

    // ---- Helpers ----

    private fun splitHostPort(serverPart: String): Pair<String, Int>? {
        // Bracketed IPv6 such as [::1]:8443 gives host ::1 and port 8443, with the brackets
        // removed.
        if (serverPart.startsWith("[")) {
            val end = serverPart.indexOf(']')
            val host = serverPart.substring(1, end)
            val port = serverPart.substringAfter("]:", "").toIntOrNull() ?: return null
            return host to port
        }
        // Otherwise the last colon separates the port: example.com:443 gives (example.com, 443),
        // and a non-numeric port returns null.
        val port = serverPart.substringAfterLast(':', "").toIntOrNull() ?: return null
        return serverPart.substringBeforeLast(':') to port
    }

    /**
     * Pairs without '=' are dropped, and for a repeated key the last value wins.
     */
    private fun parseQuery(query: String): Map<String, String> = query.split('&')
        .filter { it.contains('=') }
        .associate { it.substringBefore('=') to decode(it.substringAfter('=')) }

    private fun decode(value: String): String = runCatching {
        // A literal '+' is escaped first so URLDecoder does not turn it into a space; a malformed
        // escape leaves the value as it was.
        URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
    }.getOrDefault(value)

    /**
     * Spaces are written as %20 rather than +, matching decode, which keeps '+' literal.
     */
    fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /** Décode en tolérant les formats base64 standard et URL-safe, avec/sans padding. */
    fun decodeBase64(value: String): String? {
        val cleaned = value.trim()
            .replace("\n", "").replace("\r", "").replace(" ", "")
            .replace('-', '+').replace('_', '/')
        if (cleaned.isEmpty()) return null
        // Padding is restored to a multiple of four: a 10-character input gets two '=', a
        // 12-character input gets none.
        val padded = cleaned + "=".repeat((4 - cleaned.length % 4) % 4)
        return runCatching {
            // Invalid base64 yields null instead of an exception.
            String(Base64.decode(padded, Base64.DEFAULT), Charsets.UTF_8)
        }.getOrNull()
    }
}
