/*
 * Drives the running app through a simulated Device by tapping Home, Settings and the quick tile,
 * then checks VPN state, notifications, toasts and stored counters. A loopback echo server is the
 * traffic destination, and a Servers instance started in a temporary folder records events that
 * the first test compares. Each test gets fresh servers and a fresh device in start, and stop
 * closes them. The helpers add a profile that points at the echo port, poll with settle steps
 * between checks, and push bytes through the core's SOCKS inbound.
 */
package com.valvidex.vpn.core

import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.data.ServerProfile
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.device.Device
import stubs.device.ShadowVpnBuilder
import stubs.servers.Servers

// Connect and disconnect (button, tile), the bypass, and session and total statistics, through the app as it runs.
@RunWith(RobolectricTestRunner::class)
// A tall phone: Settings' IPv6 row is on screen without scrolling.
@Config(qualifiers = "w411dp-h2400dp")
class VpnServiceTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var servers: Servers
    private lateinit var dev: Device
    /**
     * Port 0 picks a free port, and the listener is bound to loopback only.
     */
    private val echo = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    @Before fun start() {
        servers = Servers.start(tmp.root)
        dev = Device(servers)
        // The accept loop ends when stop closes echo, because accept then throws and runCatching
        // turns that into null. Each connection gets its own daemon thread that copies input
        // straight back to output.
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { echo.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { s.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
    }
    @After fun stop() { dev.close(); echo.close(); servers.stop() }

    private fun addServer() = Repo.add(listOf(ServerProfile(name = "Тест-1", protocol = "vless",
        address = "127.0.0.1", port = echo.localPort, link = "vless://t")))
    /**
     * Makes 60 checks with dev.settle(0.2) between them. The final assert shows the device state
     * and toasts if the condition never held.
     */
    private fun waitFor(what: () -> Boolean) { repeat(60) { if (what()) return; dev.settle(0.2) }; assertTrue("${dev.state()} ${dev.toasts}", what()) }
    // Home's connect button and Discord · YouTube switch.
    private fun vpn() = dev.tap(if (VpnController.isActive) "Отключить" else "Подключить")
    private fun dpi() = dev.tap("Discord · YouTube")
    private fun connected() = waitFor { dev.state() == "CONNECTED" }

    /** Sends N bytes to the echo server through the core's SOCKS inbound and reads them back. */
    private fun socks(n: Int) = Socket("127.0.0.1", XrayConfig.SOCKS_PORT).use { s ->
        val o = s.getOutputStream(); val i = DataInputStream(s.getInputStream())
        o.write(byteArrayOf(5, 1, 0)); i.readFully(ByteArray(2))
        o.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (echo.localPort shr 8).toByte(), echo.localPort.toByte()))
        i.readFully(ByteArray(10))
        // The n bytes come back only after passing through the core to the echo server and back
        // again.
        o.write(ByteArray(n)); i.readFully(ByteArray(n))
    }

    @Test
    fun homeButtonConnectsCountsTrafficAndDisconnects() {
        addServer()
        dev.launch()
        vpn()
        connected()
        assertTrue(dev.notifications().toString(), dev.notifications().any { it.startsWith("Тест-1") })
        socks(5000)
        // minOf makes the slowest of the four counters decide, so both session counters and both
        // stored totals must reach the 5000 bytes sent.
        waitFor { minOf(VpnController.sessionUp.value, VpnController.sessionDown.value, Prefs.totalUp, Prefs.totalDown) >= 5000 }
        vpn()
        waitFor { dev.state() == "DISCONNECTED" }
        assertEquals(1, Prefs.connectCount)
        assertTrue(Prefs.totalTimeMs > 0 && dev.notifications().isEmpty())
        assertEquals(listOf("connect", "disconnect"), servers.events.toList())
    }

    @Test
    fun settingChangeRestartsIntoTheNextTunWithPerAppList() {
        addServer()
        // Mode 2 with one package: the first TUN should allow only that app and have no IPv6
        // default route.
        Prefs.perAppMode = 2; Prefs.perAppList = setOf("org.example.chat")
        dev.launch()
        vpn()
        connected()
        val first = ShadowVpnBuilder.last!!
        assertEquals(listOf("org.example.chat"), first.allowed)
        assertTrue(first.disallowed.isEmpty() && "::/0" !in first.routes)
        dev.tap("Настройки")
        dev.tap("IPv6")
        // Toggling IPv6 should rebuild the TUN, and the newest builder then carries ::/0 before
        // the state settles back to connected.
        waitFor { "::/0" in ShadowVpnBuilder.last!!.routes }
        connected()
    }

    @Test
    fun bypassOnOffAndBackAfterVpnStops() {
        dev.launch()
        dpi()
        waitFor { VpnController.bypass.value }
        assertTrue(Prefs.dpiEnabled && dev.notifications().any { "Обход" in it })
        dpi()
        waitFor { !VpnController.bypass.value && dev.notifications().isEmpty() }
        dpi()
        waitFor { VpnController.bypass.value }
        addServer()
        vpn()
        connected()
        // While the VPN is up the bypass is off, and once the VPN stops it comes back because it
        // was enabled before.
        assertTrue(!VpnController.bypass.value)
        vpn()
        waitFor { VpnController.bypass.value }
    }

    @Test
    fun tileTogglesReportsMissingServerAndKillSwitchKeepsBlocking() {
        addServer()
        dev.launch()
        vpn()
        connected()
        assertTrue(dev.tile().startsWith("Glory VPN: off"))
        waitFor { dev.state() == "DISCONNECTED" }
        assertTrue(dev.tile().startsWith("Glory VPN: on"))
        connected()
        dev.tile()
        waitFor { dev.state() == "DISCONNECTED" }
        // With the only server deleted, the next tile tap has nothing to connect to.
        Repo.delete(Repo.servers.value.single().id)
        dev.tile()
        // MainActivity shows VpnController.error as a toast.
        waitFor { "Сначала выберите сервер" in dev.toasts }
        // The core cannot open its SOCKS inbound: with the kill switch the TUN stays and traffic is blocked.
        Prefs.killSwitch = true
        addServer()
        // The blocked state is awaited while this socket still holds the port. use releases it
        // once the block ends.
        ServerSocket(XrayConfig.SOCKS_PORT, 50, InetAddress.getLoopbackAddress()).use {
            dev.tile()
            waitFor { VpnController.blocked.value }
        }
        waitFor { dev.toasts.any { it.startsWith("Ядро не приняло конфигурацию") } }
        assertTrue(dev.notifications().any { "заблокирован" in it })
    }
}
