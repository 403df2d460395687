/*
 * Checks that measuring every server writes its result back into Repo: a reachable local port gets
 * a non-negative time, a closed port gets PING_FAIL, and an olcrtc entry stays at PING_UNKNOWN.
 * The profiles are added to Repo first, Delay.testAll runs over the same list, and the pings are
 * then read back from Repo.servers by name.
 */
package com.valvidex.vpn.core

import com.valvidex.vpn.data.PING_FAIL
import com.valvidex.vpn.data.PING_UNKNOWN
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.data.ServerProfile
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Ping one / ping all.
@RunWith(RobolectricTestRunner::class)
class DelayTest {
    @Test
    fun pingAllGivesMsForOpenPortAndFailureForClosedOne() = runBlocking {
        val open = ServerSocket(0)
        // Binding and then closing leaves a port number with no listener, so the ping to it is
        // expected to fail.
        val closed = ServerSocket(0).apply { close() }
        val list = listOf(open.localPort, closed.localPort).mapIndexed { i, port ->
            ServerProfile(name = "s$i", protocol = "vless", address = "127.0.0.1", port = port, link = "vless://$i")
        } + ServerProfile(name = "olc", protocol = "olcrtc", address = "x", port = OlcRtc.PORT, link = "olcrtc://x")
        Repo.add(list)
        Delay.testAll(RuntimeEnvironment.getApplication(), list)
        // The listener stays open until testAll has returned, so the first server can be reached
        // while it is measured.
        open.close()
        val pings = Repo.servers.value.associate { it.name to it.ping }
        assertTrue("${pings["s0"]}", pings["s0"]!! >= 0)
        assertEquals(PING_FAIL, pings["s1"])
        // An olcrtc server that is not running is not measured.
        assertEquals(PING_UNKNOWN, pings["olc"])
    }
}
