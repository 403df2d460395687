package com.valvidex.vpn.net

import android.os.Build
import com.valvidex.vpn.data.Prefs

/**
 * Заголовки, которыми приложение представляется панели.
 */
object SubClient {

    /** Доступные «клиенты» в настройках — первый используется по умолчанию. */
    val options: List<Pair<String, String>> = listOf(
        "Happ/3.10.2" to "Happ (рекомендуется)",
        "v2rayNG/1.10.23" to "v2rayNG",
        "Hiddify/2.5.7" to "Hiddify",
        "Glory/${Http.USER_AGENT.substringAfter("/")}" to "Glory",
    )

    /** User-Agent, выбранный пользователем в настройках. */
    fun userAgent(): String {
        // A stored index that is negative or past the list end falls back to the first option,
        // Happ, instead of throwing.
        val idx = Prefs.subClient
        return (options.getOrNull(idx) ?: options.first()).first
    }

    /** Полный набор заголовков идентификации устройства для панели. */
    fun headers(): Map<String, String> = mapOf(
        "User-Agent" to userAgent(),
        "x-hwid" to Prefs.hwid,
        "x-device-os" to "Android",
        "x-ver-os" to Build.VERSION.RELEASE,
        "x-device-model" to Build.MODEL,
        "x-device-locale" to "ru",
        "Accept-Language" to "ru-RU,ru;q=0.9",
    )
}
