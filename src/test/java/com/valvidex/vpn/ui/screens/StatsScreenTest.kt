package com.valvidex.vpn.ui.screens

import com.valvidex.vpn.core.VpnController
import com.valvidex.vpn.data.Prefs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The totals and their reset, "my IP" direct and through the VPN's SOCKS inbound (the lookup's host
// name leads to the servers stand-in by the hosts file).
@RunWith(RobolectricTestRunner::class)
class StatsScreenTest : ScreenTest() {
    /**
     * Read again on each use; each write changes the next lookup's answer.
     */
    private val ip get() = File(tmp.root, "ip.txt")

    @Before fun lookup() {
        ip.writeText("127.0.0.1|Россия|Москва|Локальная сеть\n")
        servers.listen("127.0.0.2", 80)
        launch("Статистика")
    }

    /**
     * screen() indents nested nodes by two spaces per depth, so trimming lets values match
     * exactly.
     */
    private fun shown() = dev.screen().lines().map { it.trim() }

    @Test
    fun totalsShowAndResetClearsThem() {
        // 3 MiB shows as "3.0 МБ", 2048 bytes as "2 КБ", and 90 minutes as "1 ч 30 мин".
        Prefs.totalDown = 3L * 1024 * 1024; Prefs.totalUp = 2048; Prefs.connectCount = 7; Prefs.totalTimeMs = 90 * 60_000L
        dev.settle(1.2)
        assertTrue(dev.screen(), shown().containsAll(listOf("3.0 МБ", "2 КБ", "7", "1 ч 30 мин")))
        dev.tap("Настройки")
        // Cancel leaves the counters untouched.
        dev.tap("Сбросить статистику"); dev.tap("Отмена")
        assertEquals(7, Prefs.connectCount)
        dev.tap("Сбросить статистику"); dev.tap("Сбросить")
        assertEquals("Статистика сброшена", dev.toasts.last())
        assertEquals(listOf(0L, 0L, 0L, 0L), listOf(Prefs.totalDown, Prefs.totalUp, Prefs.totalTimeMs, Prefs.connectCount.toLong()))
        dev.tap("Статистика")
        assertTrue(dev.screen(), shown().containsAll(listOf("0 Б", "0", "0 мин")) && "3.0 МБ" !in shown())
    }

    @Test
    fun myIpDirectThenThroughVpnThenUnreachable() {
        dev.tap("Проверить IP")
        waitFor { "127.0.0.1 · Россия, Москва" in dev.screen() && "Локальная сеть" in dev.screen() }
        add(link("Альфа", 1001))
        connect()
        // Written after connecting, so the new country proves a fresh lookup.
        ip.writeText("127.0.0.1|Нидерланды|Амстердам|Через VPN\n")
        dev.tap("Проверить IP")
        waitFor { "127.0.0.1 · Нидерланды, Амстердам" in dev.screen() }
        // The answer came through the core's SOCKS inbound: the session counted it.
        waitFor { VpnController.sessionDown.value > 0 && VpnController.sessionUp.value > 0 }
        // With servers stopped, the lookup finds nothing to answer it.
        servers.stop()
        dev.tap("Проверить IP")
        waitFor { "Не удалось определить" in dev.screen() }
    }
}
