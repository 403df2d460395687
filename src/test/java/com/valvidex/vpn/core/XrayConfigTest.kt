/*
 * Tests that XrayConfig.build, buildBypass and buildForDelay turn Prefs settings and a
 * ServerProfile into Xray config text, which is parsed back here with org.json and inspected.
 * Prefs is shared global state written directly before each build call, so every assertion depends
 * on the values set just above it, and the second half of the first test flips each one. The
 * helper extensions flatten JSONArray into lists and pick routing rules by outbound tag so the
 * assertions stay short.
 */
package com.valvidex.vpn.core

import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.ServerProfile
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Each setting reaches the Xray config the service starts.
@RunWith(RobolectricTestRunner::class)
class XrayConfigTest {
    /**
     * One vless profile shared by all tests; the olcrtc and raw-JSON variants are made from it
     * with copy, so its port 4433 is the value buildForDelay must keep when no raw JSON is
     * present.
     */
    private val vless = ServerProfile(name = "S", protocol = "vless", address = "127.0.0.1", port = 4433, userId = "u")

    /**
     * Turns an array of objects into a List so first, any and count can be used; getJSONObject
     * throws if an element is not an object.
     */
    private fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }
    private fun JSONObject.rules() = getJSONObject("routing").getJSONArray("rules").objs()
    /**
     * Joins every rule sent to the tag into one string so contains can search it, and returns null
     * instead of an empty string when no rule has that outboundTag, which lets the tests assert
     * that a rule is absent.
     */
    private fun JSONObject.rule(tag: String) = rules().filter { it.getString("outboundTag") == tag }.joinToString().ifEmpty { null }

    @Test
    fun vpnConfigFollowsEachSetting() {
        // Prefs is a singleton, so these values are what build reads below; routingMode 1 is the
        // case the test ties to a direct rule holding geoip:ru and the IPIfNonMatch strategy.
        Prefs.routingMode = 1; Prefs.dns = "127.0.0.1"; Prefs.geminiEnabled = true; Prefs.geminiDns = 1
        Prefs.blockAds = true; Prefs.sniffing = false; Prefs.ipv6 = true; Prefs.mux = true
        var c = JSONObject(XrayConfig.build(vless))
        // The socks inbound is found by protocol, and its listen address, port 10808 and sniffing
        // flag are compared as one list so a failure shows all three.
        val socks = c.getJSONArray("inbounds").objs().first { it.getString("protocol") == "socks" }
        assertEquals(listOf("127.0.0.1", 10808, false), listOf(socks.getString("listen"), socks.getInt("port"),
            socks.getJSONObject("sniffing").getBoolean("enabled")))
        // The proxy outbound is expected at index 0, ahead of any other outbound.
        val proxy = c.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("proxy", proxy.getString("tag"))
        assertTrue(proxy.getJSONObject("mux").getBoolean("enabled"))
        assertEquals("IPIfNonMatch", c.getJSONObject("routing").getString("domainStrategy"))
        assertTrue(c.rule("direct")!!.contains("geoip:ru"))
        assertTrue(c.rule("block")!!.contains("category-ads"))
        val dns = c.getJSONObject("dns")
        // With Gemini enabled the first DNS server uses the address of option 1 in
        // GeminiDns.options and carries exactly one domain per entry of GeminiDns.dnsDomains.
        val gemini = dns.getJSONArray("servers").getJSONObject(0)
        assertEquals(GeminiDns.options[1].servers[0], gemini.getString("address"))
        assertEquals(GeminiDns.dnsDomains.size, gemini.getJSONArray("domains").length())
        // ipv6 true gives UseIP here; ipv6 false gives UseIPv4 in the second half.
        assertEquals("UseIP", dns.getString("queryStrategy"))
        // stats + policy: the core counts the proxy outbound.
        assertTrue(c.has("stats") && c.getJSONObject("policy").getJSONObject("system").getBoolean("statsOutboundDownlink"))

        // Each switch is turned the other way so the checks below cover the opposite branch on the
        // same profile.
        Prefs.routingMode = 0; Prefs.geminiEnabled = false; Prefs.blockAds = false; Prefs.sniffing = true
        Prefs.ipv6 = false; Prefs.mux = false
        c = JSONObject(XrayConfig.build(vless))
        // Here the first inbound is taken by position rather than searched by protocol.
        assertTrue(c.getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing").getBoolean("enabled"))
        assertFalse(c.getJSONArray("outbounds").getJSONObject(0).getJSONObject("mux").getBoolean("enabled"))
        assertEquals("AsIs", c.getJSONObject("routing").getString("domainStrategy"))
        assertEquals(null, c.rule("direct"))
        assertEquals(null, c.rule("block"))
        // With Gemini off only the plain Prefs.dns value is left, serialized as a one-element
        // array.
        assertEquals("[\"127.0.0.1\"]", c.getJSONObject("dns").getJSONArray("servers").toString())
        assertEquals("UseIPv4", c.getJSONObject("dns").getString("queryStrategy"))
    }

    @Test
    fun bypassFragmentsOnlyItsDomainsWithTheChosenStrategy() {
        // Strategy 3 is the case expected to give the tlshello packets and the two ranges checked
        // below.
        Prefs.dpiStrategy = 3
        val c = JSONObject(XrayConfig.buildBypass())
        val outs = c.getJSONArray("outbounds").objs()
        // buildBypass takes no server profile, and its config has no proxy outbound at all.
        assertFalse(outs.any { it.getString("tag") == "proxy" })
        val fragment = outs.first { it.getString("tag") == "fragment" }.getJSONObject("settings").getJSONObject("fragment")
        assertEquals(listOf("tlshello", "100-200", "10-20"),
            listOf(fragment.getString("packets"), fragment.getString("length"), fragment.getString("interval")))
        // The fragment rule lists exactly as many domains as DpiBypass.domains holds.
        assertEquals(DpiBypass.domains.size, c.rules().first { it.getString("outboundTag") == "fragment" }.getJSONArray("domain").length())
        // Unmatched traffic goes straight out: the first outbound is freedom.
        assertEquals("freedom", outs[0].getString("protocol"))
    }

    @Test
    fun olcrtcRawJsonAndDelayPutTheServerFirst() {
        // An olcrtc profile becomes a socks outbound aimed at OlcRtc.PORT rather than at the
        // profile's own port.
        val olc = JSONObject(XrayConfig.build(vless.copy(protocol = "olcrtc"))).getJSONArray("outbounds").getJSONObject(0)
        assertEquals("socks", olc.getString("protocol"))
        assertEquals(OlcRtc.PORT, olc.getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getInt("port"))

        // The raw config brings its own direct and block outbounds and a server outbound tagged
        // "out" placed last.
        val raw = """{"outbounds":[{"tag":"direct","protocol":"freedom"},{"tag":"block","protocol":"blackhole"},
            {"tag":"out","protocol":"trojan","settings":{"servers":[{"address":"127.0.0.1","port":4434}]}}]}"""
        val json = vless.copy(rawJson = raw)
        val outs = JSONObject(XrayConfig.build(json)).getJSONArray("outbounds").objs()
        // build moves the raw config's trojan outbound to the front and retags it proxy.
        assertEquals(listOf("proxy", "trojan"), listOf(outs[0].getString("tag"), outs[0].getString("protocol")))
        // Only one direct outbound may remain after the raw config's outbounds are merged.
        assertEquals(1, outs.count { it.getString("tag") == "direct" })
        // buildForDelay also puts the raw config's server first; without raw JSON it keeps the
        // profile's vnext entry with port 4433.
        assertEquals("trojan", JSONObject(XrayConfig.buildForDelay(json)).getJSONArray("outbounds").getJSONObject(0).getString("protocol"))
        val plain = JSONObject(XrayConfig.buildForDelay(vless)).getJSONArray("outbounds").getJSONObject(0)
        assertEquals(4433, plain.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port"))
    }
}
