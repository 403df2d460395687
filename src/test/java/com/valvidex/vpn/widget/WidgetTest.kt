/*
 * Places the app's home-screen widgets with its own Servers and Device, presses their views by
 * text and checks the VPN state and Prefs. Device.widgets() binds each widget receiver once and
 * names it by its class name, e.g. "small" and "wide". waitFor polls at most 50 times, 0.2 s
 * apart, and reports the toasts on failure.
 */
package com.valvidex.vpn.widget

import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.data.ServerProfile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService
import stubs.device.Device
import stubs.servers.Servers

// The home-screen widgets as placed and pressed.
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var servers: Servers
    private lateinit var dev: Device

    @Before fun start() { servers = Servers.start(tmp.root); dev = Device(servers) }
    @After fun stop() { dev.close(); servers.stop() }

    private fun waitFor(what: () -> Boolean) { repeat(50) { if (what()) return; dev.settle(0.2) }; assertTrue(dev.toasts.toString(), what()) }
    // Device.widgets() settles 1 s; the first render of a Glance session can take longer.
    private fun placed() = waitFor { "not rendered" !in dev.widgets() }
    private fun addServerWithConsent() {
        // The profile is put straight into Repo, not parsed from a link.
        Repo.add(listOf(ServerProfile(name = "Тест-1", protocol = "vless", address = "127.0.0.1", port = 9, link = "vless://t")))
        // This replaces the consent intent Device set in init, so pressing connect starts the VPN
        // with no dialog.
        ShadowVpnService.setPrepareResult(null)       // VPN consent was given before
    }

    @Test
    fun smallWidgetShowsStateAndServerAndItsPowerButtonToggles() {
        addServerWithConsent()
        placed(); val w = dev.widgets()
        // Before connecting, the small widget shows the off state and the server's name.
        assertTrue(w, w.lines().first().let { it.startsWith("small:") && "Выключено" in it && "Тест-1" in it })
        dev.widgetTap("small", "Подключить")
        waitFor { dev.state() == "CONNECTED" }
        waitFor { "Защищено" in dev.widgets() }
        // Connected, the wide widget shows state, server, a speed and a disconnect button.
        assertTrue(dev.widgets().lines().last().let { it.startsWith("wide: [Защищено Тест-1 ↓ 0 Б/с") && "[Отключить]" in it })
        dev.widgetTap("small", "Отключить")
        waitFor { dev.state() == "DISCONNECTED" }
    }

    @Test
    fun powerButtonWithoutServerOpensTheApp() {
        placed(); assertTrue(dev.widgets().contains("Добавьте сервер"))
        dev.widgetTap("small", "Подключить")
        // With no server, the press launches the activity instead of connecting.
        assertNotNull(dev.controller)
        assertEquals("DISCONNECTED", dev.state())
    }

    @Test
    fun geminiPillFlipsSettingAndRestartsOnlyARunningVpn() {
        addServerWithConsent(); placed()
        dev.widgetTap("wide", "Gemini")
        assertTrue(Prefs.geminiEnabled)
        // Disconnected, the pill only stores the setting.
        assertEquals("DISCONNECTED", dev.state())
        dev.widgetTap("wide", "Подключить")
        waitFor { dev.state() == "CONNECTED" }
        dev.widgetTap("wide", "Gemini")
        assertTrue(!Prefs.geminiEnabled)
        // A second connection count shows that the running VPN was restarted.
        waitFor { Prefs.connectCount == 2 && dev.state() == "CONNECTED" }
    }
}
