package com.valvidex.vpn.ui.screens

import com.valvidex.vpn.core.GloryVpnService
import com.valvidex.vpn.core.XrayLog
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.net.SubClient
import libv2ray.Libv2ray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.ShadowVpnBuilder

// Settings, per-app routing, logs, appearance and about, from the Settings tab.
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : ScreenTest() {
    @Before fun server() { add(link("Альфа", 1001)) }
    private fun launch() = launch("Настройки")
    // The config the running core was started with.
    private fun coreConfig() = GloryVpnService.activeCore!!.let { c -> c.javaClass.getDeclaredField("config").apply { isAccessible = true }.get(c) as JSONObject }
    private fun restarted(before: Any?) = waitFor { GloryVpnService.activeCore.let { it != null && it !== before } && dev.state() == "CONNECTED" }

    @Test
    fun dnsChoiceRestartsRunningVpnIntoNextConfig() {
        launch()
        connect()
        val core = GloryVpnService.activeCore
        dev.tap("DNS-сервер"); dev.tap("Google — 8.8.8.8")
        restarted(core)
        assertTrue("Переподключение…" in dev.toasts)
        assertTrue(coreConfig().getJSONObject("dns").getJSONArray("servers").toString().contains("\"8.8.8.8\""))
        assertTrue(dev.screen(), "Google · 8.8.8.8" in dev.screen())
    }

    @Test
    fun withoutVpnSettingsOnlyStoreAndRowsDoWhatTheyName() {
        launch()
        dev.tap("Mux")
        assertTrue(Prefs.mux && dev.state() == "DISCONNECTED" && "Переподключение…" !in dev.toasts)
        dev.tap("Клиент для подписок"); dev.tap(SubClient.options[1].second)
        assertEquals(1, Prefs.subClient)
        assertEquals("Обновите подписки, чтобы применить", dev.toasts.last())
        dev.tap("HWID устройства")
        assertEquals(Prefs.hwid, clip())
        dev.tap("Системная защита Android")
        assertTrue(dev.started.toString(), dev.started.any { it.startsWith("android.settings.VPN_SETTINGS") })
    }

    @Test
    fun perAppSelectionRestartsOnLeave() {
        // The phone's apps (stubs/device/apps.txt): user apps by label; the system one on demand; none without INTERNET.
        launch()
        connect()
        val core = GloryVpnService.activeCore
        dev.tap("Раздельное туннелирование")
        waitFor { "Чат" in dev.screen() }
        assertFalse(listOf("Синхронизация", "Заметки").any { it in dev.screen() })
        dev.tap("Показывать системные")
        assertTrue("Синхронизация" in dev.screen() && "Заметки" !in dev.screen())
        dev.tap("Только через VPN"); dev.tap("Чат")
        assertEquals(0, Prefs.perAppMode)
        dev.back()
        restarted(core)
        assertEquals(listOf("org.example.chat"), ShadowVpnBuilder.last!!.allowed)
        // Settings shows it once composed anew (its rows read Prefs once).
        dev.tap("Главная"); dev.tap("Настройки")
        assertTrue(dev.screen(), "Только выбранные через VPN" in dev.screen())
        // Left with nothing changed: no restart.
        val now = GloryVpnService.activeCore
        dev.tap("Раздельное туннелирование"); dev.back(); dev.settle(1.0)
        assertSame(now, GloryVpnService.activeCore)
    }

    @Test
    fun logLevelReachesNextConnectionAndLogClears() {
        launch()
        dev.tap("Журнал Xray")
        dev.tap("Подробно")
        assertEquals("Применится при следующем подключении", dev.toasts.last())
        dev.back()
        connect()
        assertEquals("info", coreConfig().getJSONObject("log").getString("loglevel"))
        // The core writes its events to the file the config names.
        dev.tap("Журнал Xray")
        waitFor { "core started" in dev.screen() }
        dev.tap("Очистить")
        waitFor { "Журнал очищен" in dev.toasts }
        assertEquals("", XrayLog.file.readText())
    }

    @Test
    fun aboutShowsVersionsAndCopiesDeviceId() {
        launch()
        dev.tap("О приложении")
        waitFor { Libv2ray.checkVersionX() in dev.screen() }
        assertTrue(listOf("Версия 1.7.3 (22)", servers.url, Prefs.deviceId.take(8)).all { it in dev.screen() })
        dev.tap("ID устройства")
        assertEquals(Prefs.deviceId, clip())
    }

    @Test
    fun appearanceChoicePersistsAndSurvivesVisualCrashRecovery() {
        launch()
        dev.tap("Оформление"); dev.tap("Графит")
        dev.settle(5.5) // shown 5 s: confirmed as a good look
        dev.close(); Prefs.init(dev.app); launch()
        assertEquals("graphite", Prefs.theme.value)
        assertTrue(dev.screen(), "Графит · Стекло · Табло" in dev.screen())
        // A new style, then the app dies before the look was confirmed: the next start takes back the style only.
        dev.tap("Оформление"); dev.tap("Брутализм")
        dev.controller!!.destroy(); Prefs.init(dev.app); launch()
        assertEquals("graphite|glass", Prefs.theme.value + "|" + Prefs.uiStyle.value)
        assertTrue("Последнее оформление вызвало сбой — вернули предыдущее." in dev.toasts)
        // A new font, and it dies again at once: the plain default look, with the style's own font.
        dev.tap("Оформление"); dev.tap("Inter")
        dev.controller!!.destroy(); Prefs.init(dev.app); dev.launch()
        assertEquals("arctic|classic|none|system", listOf(Prefs.theme, Prefs.uiStyle, Prefs.background, Prefs.font).joinToString("|") { it.value })
    }
}
