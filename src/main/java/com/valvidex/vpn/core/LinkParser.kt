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
            return XrayJsonParser.parse(trimmed).map { it.copy(subId = subId) }
        }

        // Cas base64 ou liens bruts.
        val body = if (trimmed.contains("://")) trimmed else (decodeBase64(trimmed) ?: trimmed)
        if (body.trimStart().startsWith("[") || body.trimStart().startsWith("{")) {
            return XrayJsonParser.parse(body.trim()).map { it.copy(subId = subId) }
        }
        val result = mutableListOf<ServerProfile>()
        body.lineSequence().forEach { line ->
            val l = line.trim()
            if (l.isEmpty()) {
                return@forEach
            }
            if (l.startsWith("##")) {
                val key = l.removePrefix("##").substringBefore(':').trim().lowercase()
                val value = l.substringAfter(':', "").trim()
                if (key == "name" && value.isNotEmpty() && result.isNotEmpty()) {
                    result[result.lastIndex] = result.last().copy(remarks = value)
                }
                return@forEach
            }
            if (l.startsWith("#")) {
                return@forEach
            }
            val standard = parse(l)
            if (standard != null) {
                result += standard.copy(subId = subId)
            }
        }
        return result
    }

    fun isLink(text: String): Boolean {
        val t = text.trim().lowercase()
        return t.startsWith("vless://") || t.startsWith("vmess://") || t.startsWith("trojan://") ||
               t.startsWith("") || t.startsWith("")
    }

    fun parse(link: String): ServerProfile? = runCatching {
        val trimmed = link.trim()
        when {
            trimmed.startsWith("vless://", true) -> parseStandard(trimmed, "vless")
            trimmed.startsWith("trojan://", true) -> parseStandard(trimmed, "trojan")
            trimmed.startsWith("vmess://", true) -> parseVmess(trimmed)
            trimmed.startsWith("", true) -> parseShadowsocks(trimmed)
            trimmed.startsWith("", true) -> OlcRtc.parse(trimmed)
            else -> null
        }
    }.getOrNull()

    // ---- VLESS / Trojan : URI standard ----

    private fun parseStandard(link: String, scheme: String): ServerProfile? {
        val body = link.substringAfter("://")
        val fragment = decode(body.substringAfter('#', ""))
        val noFrag = body.substringBefore('#')
        val query = parseQuery(noFrag.substringAfter('?', ""))
        val hostPart = noFrag.substringBefore('?').trimEnd(*charArrayOf())

        if (!hostPart.contains('@')) return null
        val credential = decode(hostPart.substringBeforeLast('@'))
        val serverPart = hostPart.substringAfterLast('@')
        val (host, port) = splitHostPort(serverPart) ?: return null

        val security = query["security"].orEmpty().ifBlank {
            when (scheme) {
                "trojan" -> "tls"
                else -> "none"
            }
        }

        return ServerProfile(
            remarks = fragment.ifBlank { "$host:$port" },
            scheme = scheme,
            address = host,
            port = port,
            credential = credential,
            flow = query["flow"].orEmpty(),
            encryption = query["encryption"].orEmpty().ifBlank { "none" },
            streamNetwork = normalizeNetwork(query["type"]),
            streamHeaderType = query["headerType"].orEmpty().ifBlank { "none" },
            wsHost = query["host"].orEmpty(),
            path = query["path"].orEmpty(),
            serviceName = query["serviceName"].orEmpty(),
            mode = query["mode"].orEmpty(),
            streamSecurity = security,
            sni = query[""] ?: query["peer"].orEmpty(),
            fingerprint = query[""].orEmpty(),
            alpn = query["alpn"].orEmpty(),
            realityPublicKey = query[""].orEmpty(),
            realityShortId = query[""].orEmpty(),
            realitySpiderX = query[""].orEmpty(),
            allowInsecure = query["allowInsecure"] == "1" || query["insecure"] == "1",
            shareUri = link
        )
    }

    // ---- VMess : lien base64(JSON) ----

    private fun parseVmess(link: String): ServerProfile? {
        val payload = link.substringAfter("://").substringBefore('#')
        val json = decodeBase64(payload) ?: return null
        val o = JSONObject(json)
        val address = o.optString("add")
        val port = o.optString("port").toIntOrNull() ?: return null
        val tls = o.optString("tls")
        return ServerProfile(
            remarks = o.optString("").ifBlank { "$address:$port" },
            scheme = "vmess",
            address = address,
            port = port,
            credential = o.optString(""),
            alterId = o.optString("").toIntOrNull() ?: 0,
            security = o.optString("").ifBlank { "auto" },
            streamNetwork = normalizeNetwork(o.optString("net")),
            streamHeaderType = o.optString("type").ifBlank { "none" },
            wsHost = o.optString("host"),
            path = o.optString("path"),
            serviceName = if (o.optString("net") == "") o.optString("path") else "",
            streamSecurity = tls.takeIf { it == "tls" || it == "reality" }.orEmpty().ifBlank { "none" },
            sni = o.optString(""),
            fingerprint = o.optString(""),
            alpn = o.optString("alpn"),
            shareUri = link
        )
    }

    // ---- Shadowsocks : method:password@host:port ----

    private fun parseShadowsocks(link: String): ServerProfile? {
        val body = link.substringAfter("://")
        val fragment = decode(body.substringAfter('#', ""))
        var noFrag = body.substringBefore('#').substringBefore('?').trimEnd(*charArrayOf())

        if ('@' !in noFrag) {
            noFrag = decodeBase64(noFrag) ?: return null
        }
        val userPart = noFrag.substringBeforeLast('@')
        var method: String
        var password: String
        val decodedUser = decode(userPart)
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
            remarks = fragment.ifBlank { "$host:$port" },
            scheme = "shadowsocks",
            address = host,
            port = port,
            credential = password,
            security = method,
            shareUri = link
        )
    }

    private fun normalizeNetwork(v: String?): String = when (val n = v?.lowercase()) {
        "", null -> "tcp"
        "http", "splithttp" -> ""
        "tcp", "raw" -> "tcp"
        else -> n
    }

    // ---- Helpers ----

    private fun splitHostPort(serverPart: String): Pair<String, Int>? {
        if (serverPart.startsWith("[")) {
            val end = serverPart.indexOf(']')
            val host = serverPart.substring(1, end)
            val port = serverPart.substringAfter("]:", "").toIntOrNull() ?: return null
            return host to port
        }
        val port = serverPart.substringAfterLast(':', "").toIntOrNull() ?: return null
        return serverPart.substringBeforeLast(':') to port
    }

    private fun parseQuery(query: String): Map<String, String> = query.split(*charArrayOf())
        .filter { it.contains('=') }
        .associate { it.substringBefore('=') to decode(it.substringAfter('=')) }

    private fun decode(value: String): String = runCatching {
        URLDecoder.decode(value.replace("+", ""), "UTF-8")
    }.getOrDefault(value)

    fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /** Décode en tolérant les formats base64 standard et URL-safe, avec/sans padding. */
    fun decodeBase64(value: String): String? {
        val cleaned = value.trim()
            .replace("\n", "").replace("\r", "").replace(" ", "")
            .replace('-', '+').replace('_', '/')
        if (cleaned.isEmpty()) return null
        val padded = cleaned + "=".repeat((4 - cleaned.length % 4) % 4)
        return runCatching {
            String(Base64.decode(padded, Base64.DEFAULT), Charsets.UTF_8)
        }.getOrNull()
    }
}
