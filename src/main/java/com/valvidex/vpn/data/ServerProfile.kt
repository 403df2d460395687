package com.valvidex.vpn.data

import com.valvidex.vpn.core.OlcRtc
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Иммутабельная модель сервера.
 *
 * Часть полей заполнена только для соответствующих протоколов.
 */
@Serializable
data class ServerProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val protocol: String,        // vless / vmess / trojan / shadowsocks / olcrtc …
    val address: String,
    val port: Int,

    // — общее / идентификация —
    val userId: String = "",
    val alterId: Int = 0,        // VMess
    val method: String = "",     // Shadowsocks шифр
    val flow: String = "",       // VLESS flow
    val encryption: String = "none",

    // — транспорт —
    val network: String = "tcp",
    val headerType: String = "none",
    val host: String = "",       // заголовок Host
    val path: String = "",
    val serviceName: String = "",// gRPC serviceName
    val mode: String = "",

    // — TLS / Reality —
    val security: String = "none", // none / tls / reality
    val sni: String = "",
    val fingerprint: String = "",
    val alpn: String = "",
    val publicKey: String = "",    // Reality public key
    val shortId: String = "",      // Reality short id
    val spiderX: String = "",      // Reality spiderX
    val insecure: Boolean = false, // allowInsecure

    // — метаданные —
    val subId: String = "",
    val link: String = "",
    val ping: Int = PING_UNKNOWN,
    val rawJson: String = ""       // полный сырой JSON-конфиг (если импортирован как JSON)
) {
    /**
     * A rawJson holding only whitespace counts as no JSON config, so such a profile still shows
     * its network label.
     */
    val isJson: Boolean get() = rawJson.isNotBlank()

    /**
     * The JSON suffix always comes before the Reality suffix. For example, "vless" with a
     * non-blank rawJson and security "reality" gives "VLESS · JSON · Reality", while a plain
     * "shadowsocks" profile gives "SS".
     */
    val protocolLabel: String
        get() {
            val base = when (protocol) {
                "shadowsocks" -> "SS"
                "olcrtc" -> "olcRTC · ${OlcRtc.providerName(address)} · $network"
                else -> protocol.uppercase()
            }
            val json = if (rawJson.isNotBlank()) " · JSON" else ""
            // Only the exact lowercase "reality" adds a suffix, and "tls" adds nothing.
            val reality = if (security == "reality") " · Reality" else ""
            return "$base$json$reality"
        }

    // Для olcRTC и JSON-конфигов транспорт не показывается
    val networkLabel: String?
        get() = if (protocol != "olcrtc" && !isJson) network.uppercase() else null
}
