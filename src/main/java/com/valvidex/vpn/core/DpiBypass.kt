/*
 * Supplies the TLS ClientHello fragmentation settings and the YouTube and Discord domains they
 * apply to. current picks one of the fixed strategies by the index stored in Prefs.
 */
package com.valvidex.vpn.core

import com.valvidex.vpn.data.Prefs

/** Стратегии обхода блокировок (DPI) для ЮТуба и Дискорда:
 *  фрагментация TLS-ClientHello с разными размерами и интервалами.
 */
object DpiBypass {

    /** Параметры фрагментации TLS-ClientHello. */
    data class Strategy(val name: String, val hint: String,
                        val packets: String, val length: String, val interval: String)

    /**
     * Prefs.dpiStrategy stores a position in this list, so reordering or removing entries changes
     * what a saved choice selects. Length and interval are passed as strings, with ranges written
     * as 1-2.
     */
    val strategies = listOf(
        Strategy("Стандарт", "Подходит большинству провайдеров",
            "tlshello", "1-2", "0-1"),

        Strategy("Мелкая нарезка", "Если «Стандарт» не помог",
            "tlshello", "1-3", "1-3"),

        Strategy("Средняя", "Для других провайдеров и мобильного интернета",
            "tlshello", "1-5", "1"),

        Strategy("Крупная", "Если у провайдера слабый фильтр — быстрее всего",
            "tlshello", "100-200", "10-20"),
    )

    /** Домены, для которых применяется обход. */
    val domains = listOf(
        "geosite:youtube", "geosite:discord",
        "domain:youtube.com", "domain:youtu.be", "domain:googlevideo.com", "domain:ytimg.com",
        "domain:ggpht.com", "domain:youtube-nocookie.com", "domain:youtubei.googleapis.com", "domain:yt.be",
        "domain:discord.com", "domain:discord.gg", "domain:discordapp.com", "domain:discordapp.net",
        "domain:discord.media", "domain:discordcdn.com", "domain:discord.dev", "domain:discordstatus.com",
    )

    /**
     * A saved index outside the list, such as 4 or -1 with four entries, falls back to the first
     * strategy.
     */
    fun current(): Strategy = strategies.getOrElse(Prefs.dpiStrategy) { strategies.first() }
}
