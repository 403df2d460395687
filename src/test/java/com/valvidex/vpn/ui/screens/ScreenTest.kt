package com.valvidex.vpn.ui.screens

import android.content.ClipboardManager
import com.valvidex.vpn.core.LinkParser
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.Repo
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.annotation.Config
import stubs.device.Device
import stubs.servers.Servers

// What the screen tests share: the servers stand-in on a fresh data folder and the device around the app.
// A tall screen: Device cannot scroll, and only what is laid out on screen can be pressed.
@Config(qualifiers = "w360dp-h2400dp-xhdpi")
abstract class ScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    lateinit var servers: Servers
    lateinit var dev: Device

    @Before fun startDevice() { servers = Servers.start(tmp.root); dev = Device(servers) }
    @After fun stopDevice() {
        dev.close(); servers.stop()
        // Prefs is one object for the whole JVM: a crash-recovery notice must not reach the next test's launch.
        Prefs::class.java.getDeclaredField("recoveredNotice").apply { isAccessible = true }.set(Prefs, null)
    }

    fun waitFor(what: () -> Boolean) { repeat(75) { if (what()) return; dev.settle(0.2) }; assertTrue(dev.screen() + dev.toasts, what()) }
    /** Starts the app, past its splash, on TAB. */
    fun launch(tab: String) { dev.launch(); dev.settle(1.2); dev.tap(tab) }
    fun connect() { dev.activity.toggleVpn(); waitFor { dev.state() == "CONNECTED" } }
    fun clip() = dev.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    fun link(name: String, port: Int) = "vless://id-$name@127.0.0.1:$port?type=tcp#$name"
    fun add(vararg links: String) = Repo.add(links.flatMap { LinkParser.parseMany(it) })
}
