/*
 * Tests app start, navigation, crash handling and app server restrictions through Device on a tall
 * screen. It checks the splash followed by each tab and back navigation, that the default uncaught
 * exception handler saves a crash report shown in About, that Prefs.init rolls back an unconfirmed
 * theme and after a second failure resets the whole look, and that maintenance and a ban from
 * Remote block or stop the VPN. Teardown clears Remote.banned and the static Prefs field
 * recoveredNotice, since both outlive a single test.
 */
package com.valvidex.vpn.ui

import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.data.ServerProfile
import com.valvidex.vpn.net.Remote
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import stubs.device.Device
import stubs.servers.Servers

// Launch, tabs, back; crash report; visual-crash recovery; maintenance and ban from the app server. A tall screen, so that screen() holds whole pages.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class LaunchTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var servers: Servers
    private lateinit var dev: Device

    @Before fun start() { servers = Servers.start(tmp.root); dev = Device(servers) }
    @After fun stop() {
        dev.close(); servers.stop(); Remote.banned.value = false
        // recoveredNotice is set through reflection so a recovery message from one test does not
        // show up in the next.
        ReflectionHelpers.setStaticField(Prefs::class.java, "recoveredNotice", null)
    }

    private fun waitFor(what: () -> Boolean) { repeat(50) { if (what()) return; dev.settle(0.2) }; assertTrue(dev.screen() + dev.toasts, what()) }

    @Test
    fun splashThenHomeEachTabAndBack() {
        dev.launch()
        assertTrue(dev.screen().contains("Свобода без границ"))
        dev.settle(1.6)
        val home = dev.screen()
        assertFalse(home.contains("Свобода без границ"))
        // Tab labels appear bracketed as buttons.
        listOf("[Главная]", "[Серверы]", "[Статистика]", "[Настройки]", "[Подключить]").forEach { assertTrue(home, it in home) }
        dev.tap("Серверы"); assertTrue(dev.screen().contains("Пока нет серверов"))
        dev.tap("Статистика"); assertTrue(dev.screen().contains("Скорость в реальном времени"))
        dev.tap("Настройки"); dev.tap("Оформление")
        // A settings sub-screen hides the tab bar.
        assertTrue(dev.screen().contains("Главный экран") && !dev.screen().contains("[Настройки]"))
        dev.back(); assertTrue(dev.screen().contains("Внешний вид"))
        dev.back(); assertEquals(home, dev.screen())
        // Back from home finishes the activity.
        dev.back(); assertTrue(dev.activity.isDestroyed)
    }

    @Test
    fun crashReportIsKeptAndShownInAbout() {
        // Calls the installed default handler directly, so the report is written without crashing
        // the test thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("бум"))
        assertTrue(Prefs.lastCrash.startsWith("Glory 1.7.3 · Android"))
        dev.launch(); dev.settle(1.6)
        dev.tap("Настройки"); dev.tap("О приложении")
        val s = dev.screen()
        // The report holds the theme and style names and the exception text.
        assertTrue(s, "Последний сбой" in s && "Тема arctic, стиль glass" in s && "IllegalStateException: бум" in s)
    }

    @Test
    fun visualCrashRollsBackThenFallsBackToPlainStyle() {
        dev.launch(); dev.back()                      // the look shown is confirmed on stop
        // The app dies before a new theme is confirmed; GloryApp runs Prefs.init on the next start.
        Prefs.themeId = "amoled"; Prefs.init(dev.app)
        // The unconfirmed amoled theme is rolled back to arctic.
        assertEquals("arctic", Prefs.themeId)
        dev.launch(); dev.close()
        assertTrue(dev.toasts.toString(), "Последнее оформление вызвало сбой — вернули предыдущее." in dev.toasts)
        // Two init calls without a confirmation count as two deaths; the second resets theme,
        // style and background to their defaults.
        Prefs.themeId = "amoled"; Prefs.init(dev.app); Prefs.init(dev.app)   // died twice
        assertEquals("arctic|classic|none", "${Prefs.themeId}|${Prefs.uiStyleId}|${Prefs.backgroundId}")
        dev.launch()
        // The next launch shows the recovery toast.
        assertTrue(dev.toasts.last().startsWith("Glory восстановлен после сбоя"))
    }

    @Test
    fun maintenanceRefusesConnectAndBanStopsTheVpn() {
        Repo.add(listOf(ServerProfile(name = "Тест-1", protocol = "vless", address = "127.0.0.1", port = 9, link = "vless://t")))
        servers.config = """{"maintenance":{"enabled":true,"text":"Техработы до 12:00"}}"""
        dev.launch()
        // Maintenance arrives with the first heartbeat after launch.
        waitFor { Remote.maintenance.value != null }
        dev.tap("Подключить")
        waitFor { "Техработы до 12:00" in dev.toasts }
        assertEquals("DISCONNECTED", dev.state())

        servers.config = """{"maintenance":{"enabled":false}}"""
        // Runs a heartbeat directly instead of waiting for the next one.
        runBlocking { Remote.heartbeat(dev.app, true) }
        dev.tap("Подключить")
        waitFor { dev.state() == "CONNECTED" }
        servers.banned = setOf(Prefs.deviceId)
        runBlocking { Remote.heartbeat(dev.app, true) }
        // The ban disconnects the VPN and replaces the UI with the ban screen, which has no tab
        // bar.
        waitFor { "Доступ ограничен" in dev.screen() && dev.state() == "DISCONNECTED" }
        assertFalse(dev.screen().contains("[Главная]"))
    }
}
