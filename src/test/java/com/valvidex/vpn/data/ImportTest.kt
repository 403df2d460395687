package com.valvidex.vpn.data

import android.util.Base64
import com.valvidex.vpn.core.LinkParser
import com.valvidex.vpn.core.XrayJsonParser
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Importing servers from share links, lists, Xray JSON and glory:// wrappers.
@RunWith(RobolectricTestRunner::class)
class ImportTest {

    /**
     * Uses Android's Base64 under Robolectric; NO_WRAP keeps the output on one line so it can sit
     * inside a link or list.
     */
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

    /**
     * The public key and name are percent-encoded; %2B must come back as '+', giving publicKey K+1
     * and the name "A+B тест" asserted in the later tests.
     */
    private val vless = "vless://id-a@127.0.0.1:10443?security=reality&pbk=K%2B1&sid=6b#A%2BB%20%D1%82%D0%B5%D1%81%D1%82"

    @Test
    fun shareLinksRoundTripWithAllFields() {
        // One profile per protocol, each with fields that stress encoding: a space in spiderX, an
        // IPv6 address, a query inside a path, and reserved characters in passwords.
        val profiles = listOf(
            ServerProfile(name = "Реалити 1", protocol = "vless", address = "127.0.0.1", port = 10443, userId = "0b6f5a8e-3c1d",
                flow = "xtls-rprx-vision", security = "reality", sni = "localhost", fingerprint = "chrome", alpn = "h2,http/1.1",
                publicKey = "Sb+VK/OE", shortId = "6ba8", spiderX = "/a b"),
            ServerProfile(name = "VMess WS", protocol = "vmess", address = "::1", port = 8443, userId = "b831381d", alterId = 2,
                method = "chacha20-poly1305", network = "ws", host = "cdn.local", path = "/ws?ed=2048", security = "tls",
                sni = "cdn.local", fingerprint = "firefox"),
            ServerProfile(name = "Trojan+gRPC", protocol = "trojan", address = "127.0.0.2", port = 443, userId = "pa+ss@/word",
                network = "grpc", serviceName = "svc", mode = "gun", security = "tls", sni = "localhost", insecure = true),
            ServerProfile(name = "SS", protocol = "shadowsocks", address = "127.0.0.3", port = 8388,
                userId = "p+ss/w=rd:x", method = "2022-blake3-aes-256-gcm"),
        )
        for (p in profiles) {
            // Each link must be recognized, parse back to the same link string, and give an equal
            // profile once id and link, which parse fills in, are set back to the originals.
            val link = XrayJsonParser.toLink(p)
            assertTrue(link, LinkParser.isLink(link))
            val back = LinkParser.parse(link)!!
            assertEquals(link, back.link)
            // ServerProfile is compared field by field, so any field lost or altered in the round
            // trip fails here.
            assertEquals(p, back.copy(id = p.id, link = ""))
        }
        // SIP002 plain userinfo and a percent-encoded trojan password keep their '+'.
        val ss = LinkParser.parse("ss://aes-256-gcm:p+w@127.0.0.1:8388#x")!!
        // A plain SIP002 userinfo splits into method and password at the colon, and security falls
        // back to none.
        assertEquals(listOf("aes-256-gcm", "p+w", "none"), listOf(ss.method, ss.userId, ss.security))
        assertEquals("pa+ss", LinkParser.parse("trojan://pa%2Bss@127.0.0.1:1?sni=h#t")!!.userId)
        assertEquals("K+1", LinkParser.parse(vless)!!.publicKey)

        // An olcrtc link is not host:port shaped; the assertion below maps its text before '<' to
        // network, the angle-bracket text to path, the part after '@' to host, and the fragment
        // before '$' to userId with the rest as name.
        val olc = "olcrtc://telemost?videochannel<video-w=640&video-h=480>@room-42#secret\$Мой olc"
        assertTrue(LinkParser.isLink(olc))
        val o = LinkParser.parse(olc)!!
        assertEquals(listOf("Мой olc", "olcrtc", "telemost", "secret", "videochannel", "room-42", "video-w=640&video-h=480", olc),
            listOf(o.name, o.protocol, o.address, o.userId, o.network, o.host, o.path, o.link))
    }

    @Test
    fun base64ListAndXrayJsonImport() {
        val trojan = "trojan://pw@127.0.0.1:10444?type=grpc&security=tls&serviceName=svc#T"
        // parseMany decodes the base64 body, skips the "# comment" line, renames the link above a
        // "##name:" line, and gives every profile the passed subId.
        val list = LinkParser.parseMany(b64("$vless\n# comment\n$trojan\n##name: Второй\n"), "s1")
        assertEquals(listOf("A+B тест", "Второй"), list.map { it.name })
        assertEquals(listOf("s1", "s1"), list.map { it.subId })

        val json = """[{"remarks":"J1","outbounds":[{"protocol":"freedom","tag":"direct"},{"protocol":"vless","tag":"proxy",
            "settings":{"vnext":[{"address":"127.0.0.1","port":443,"users":[{"id":"u1","flow":"xtls-rprx-vision"}]}]},
            "streamSettings":{"network":"splithttp","security":"reality","splithttpSettings":{"path":"/x","mode":"auto"},
            "realitySettings":{"serverName":"sni.local","fingerprint":"chrome","publicKey":"PK","shortId":"ab"}}}]},
            {"outbounds":[{"protocol":"shadowsocks","settings":{"servers":[{"address":"127.0.0.2","port":8388,
            "method":"aes-128-gcm","password":"pw"}]}}]},
            {"remarks":"WG","outbounds":[{"protocol":"wireguard","settings":{"peers":[{"endpoint":"[2001:db8::1]:51820"}]}}]}]"""
        // Three array entries yield three profiles, destructured in order.
        val (v, s, wg) = LinkParser.parseMany(json)
        // splithttp is stored as xhttp, and realitySettings fill sni and publicKey.
        assertEquals(listOf("J1", "xhttp", "/x", "reality", "sni.local", "PK"), listOf(v.name, v.network, v.path, v.security, v.sni, v.publicKey))
        // The share link made for an imported JSON profile parses back to the same profile, with
        // rawJson and method cleared on the expected side.
        assertEquals(v.copy(id = "", link = "", rawJson = "", method = ""), LinkParser.parse(v.link)!!.copy(id = "", link = ""))
        // With no remarks the name falls back to a numbered default based on the entry's position.
        assertEquals(listOf("Сервер 2", "aes-128-gcm", "none"), listOf(s.name, s.method, s.security))
        assertTrue(s.link.startsWith("ss://") && v.rawJson.isNotBlank())
        // The bracketed IPv6 endpoint is split into address and port, and a wireguard config gets
        // a link starting with "json:" instead of a share link.
        assertEquals(listOf("2001:db8::1", "51820", "json:"), listOf(wg.address, "${wg.port}", wg.link.take(5)))
    }

    @Test
    fun gloryDeepLinkForms() {
        val sub = "http://127.0.0.1:9/sub/a"
        val enc = URLEncoder.encode(sub, "UTF-8")
        // The url parameter is URL-decoded and the name parameter percent-decoded.
        assertEquals(sub to "Мой", Repo.parseDeepLink("glory://install-config?url=$enc&name=%D0%9C%D0%BE%D0%B9"))
        // The path form carries the name after an encoded '#'.
        assertEquals(sub to "Title", Repo.parseDeepLink("glory://sub/$enc%23Title"))
        assertEquals("$sub/~~" to "", Repo.parseDeepLink("glory://" + b64("$sub/~~")))  // its base64 holds a '+'
        assertEquals(vless to "", Repo.parseDeepLink("glory://add/$vless"))
        assertEquals(vless to "x", Repo.parseDeepLink("glory://import/" + URLEncoder.encode(vless, "UTF-8") + "?name=x"))
        // An unrecognized form gives null.
        assertNull(Repo.parseDeepLink("glory://nothing-here"))
    }

    @Test
    fun importAddsOnceByLinkAndSelectsFirst() = runBlocking {
        // importText trims the input and returns how many profiles were new, so importing the same
        // link again returns 0.
        assertEquals(1, Repo.importText("  $vless  "))
        assertEquals(0, Repo.importText(vless))
        // The deep link form skips the duplicate too; a plain link gives a null URL in LinkImport.
        assertEquals(Repo.LinkImport(0, null, false), Repo.importLink("glory://add/$vless"))
        assertEquals(1, Repo.servers.value.size)
        // The first imported profile becomes the selected one.
        assertEquals(vless, Repo.selected()!!.link)
        // add takes a copy with another id and subId even though its link matches, returning 1.
        assertEquals(1, Repo.add(listOf(Repo.selected()!!.copy(id = "other", subId = "g"))))
    }
}
