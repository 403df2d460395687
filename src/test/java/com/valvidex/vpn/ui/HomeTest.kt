/*
 * UI tests of the home screen driven through Device: it launches the activity, advances time with
 * settle, renders the screen as text with buttons in brackets, taps by label, and records toasts
 * and started intents. State comes from the Repo, Prefs and Remote singletons and from the app
 * server config served by Servers, so teardown clears the Remote messages that later tests must
 * not see. Restarting checks which dismissals persist across launches.
 */
package com.valvidex.vpn.ui

import com.valvidex.vpn.core.VpnController
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.data.ServerProfile
import com.valvidex.vpn.net.Remote
import java.io.File
import java.util.Base64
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
import stubs.device.Device
import stubs.servers.Servers

// The home screen with the connect and bypass buttons. A tall screen, so that screen() holds whole pages.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class HomeTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var servers: Servers
    private lateinit var dev: Device

    @Before fun start() { servers = Servers.start(tmp.root); dev = Device(servers) }
    @After fun stop() {
        dev.close(); servers.stop()
        Remote.announcement.value = null; Remote.banner.value = null; Remote.update.value = null
    }

    /**
     * Checks the condition up to 50 times with a 0.2 settle between tries; if it never holds, the
     * final assert fails with the screen text and toasts as its message.
     */
    private fun waitFor(what: () -> Boolean) { repeat(50) { if (what()) return; dev.settle(0.2) }; assertTrue(dev.screen() + dev.toasts, what()) }
    /**
     * settle(1.6) moves past the splash screen onto home.
     */
    private fun open() { dev.launch(); dev.settle(1.6) }
    /**
     * close then open gives a fresh launch, used to check what persists.
     */
    private fun restart() { dev.close(); open() }

    @Test
    fun homeShowsServerAndConnectButtonInEachLayout() {
        // The server is added before launch so home shows it from the start.
        Repo.add(listOf(ServerProfile(name = "Тест-1", protocol = "vless", address = "127.0.0.1", port = 9, link = "vless://t")))
        open()
        assertTrue(dev.screen().contains("Тест-1"))
        dev.tap("Подключить")
        waitFor { dev.state() == "CONNECTED" && "[Отключить]" in dev.screen() }
        // Changing Prefs.homeLayoutId while running re-renders home; each layout must still show
        // the server name.
        Prefs.homeLayoutId = "orb"; dev.settle()
        assertTrue(dev.screen().contains("Тест-1"))
        dev.tap("Отключить")
        waitFor { dev.state() == "DISCONNECTED" }
        Prefs.homeLayoutId = "compact"; dev.settle()
        assertTrue(dev.screen().contains("Тест-1") && "[Подключить]" in dev.screen())
    }

    @Test
    fun bypassButtonTogglesWithoutVpn() {
        open()
        dev.tap("Discord · YouTube")
        // The bypass runs without a VPN connection; the button toggles VpnController.bypass.
        waitFor { VpnController.bypass.value && "Работает без VPN" in dev.screen() }
        dev.tap("Discord · YouTube")
        waitFor { !VpnController.bypass.value && "Выключен" in dev.screen() }
        // Turning it off also clears Prefs.dpiEnabled.
        assertFalse(Prefs.dpiEnabled)
    }

    /**
     * rev decides whether a dismissed announcement shows again, and force true leaves the update
     * prompt without a close button.
     */
    private fun config(rev: Int) = """{"announcement":{"enabled":true,"rev":$rev,"title":"Стенд","text":"Работы в 3:00","level":"info"},
        "banner":{"enabled":true,"rev":1,"title":"Акция","text":"Скидка на год","url":"https://example.org/b","closable":true},
        "update":{"version_code":30,"version_name":"2.0","url":"https://example.org/apk","text":"Новое ядро","force":true},
        "settings":{"show_online":true}}"""

    @Test
    fun appServerMessagesShowAndDismissedOnesStayDismissed() {
        servers.config = config(1)
        open()
        waitFor { "Работы в 3:00" in dev.screen() }
        val s = dev.screen()
        // The online line appears because show_online is true.
        assertTrue(s, "Акция" in s && "Скидка на год" in s && "Доступно обновление 2.0" in s && "● 1 онлайн · 0 с VPN" in s)
        dev.tap("Закрыть")                            // the banner dialog, on top
        assertFalse(dev.screen().contains("Скидка на год"))
        // The update button starts an intent holding the update URL.
        dev.tap("Обновить"); assertTrue(dev.started.toString(), dev.started.any { "https://example.org/apk" in it })
        dev.tap("Закрыть")                            // the announcement (the forced update has no cross)
        assertFalse(dev.screen().contains("Работы в 3:00"))
        // Dismissing stores the announcement's rev, 1 here.
        assertEquals(1, Prefs.dismissedAnnouncement)
        restart()
        val again = dev.screen()
        assertTrue(again, "Доступно обновление" in again && "Работы в 3:00" !in again && "Скидка на год" !in again)
        servers.config = config(2)                    // a new revision shows again
        restart()
        waitFor { "Работы в 3:00" in dev.screen() }
    }

    @Test
    fun reminderShowsForSubscriptionExpiringTomorrowThenHoursStage() {
        val sub = File(tmp.root, "sub").apply { mkdirs() }
        File(sub, "s").writeText("vless://0b6f5a8e-3c1d-4e2f-9a7b-1c2d3e4f5a6b@127.0.0.1:9?security=none#Моя-1\n")
        // Writes headers with an expiry the given milliseconds from now in epoch seconds, a base64
        // title and the support URL used by the renew button.
        fun expireIn(ms: Long) = File(sub, "s.headers").writeText("subscription-userinfo: expire=${(System.currentTimeMillis() + ms) / 1000}\n" +
            "profile-title: base64:" + Base64.getEncoder().encodeToString("Моя".toByteArray()) + "\nsupport-url: https://example.org/pay\n")
        // 25 hours ahead falls in the one-day reminder stage.
        expireIn(25 * 3_600_000L)
        runBlocking { Repo.addSubscription(servers.url + "/sub/s").getOrThrow() }
        open()
        assertTrue(dev.screen(), "Подписка «Моя» закончится через 1 дн. Продлите" in dev.screen())
        dev.tap("Продлить"); assertTrue(dev.started.any { "https://example.org/pay" in it })
        // Once closed, the reminder stays hidden for this stage, even after a restart.
        dev.tap("Закрыть")
        assertFalse(dev.screen().contains("Подписка скоро закончится"))
        restart()
        assertFalse(dev.screen().contains("Подписка скоро закончится"))
        expireIn(2 * 3_600_000L)                      // the last hours remind again
        runBlocking { Repo.updateAllSubs() }
        waitFor { "Осталось меньше 3 часов" in dev.screen() }
    }
}
