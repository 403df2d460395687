/*
 * Tests subscriptions: Repo fetches a URL from the Servers HTTP fixture, parses the body as share
 * links, and keeps a subscription record whose name, traffic counters, expiry, support URL and
 * announcement come from the response headers. panel writes a body file and a sibling .headers
 * file under the temporary folder that Servers.start serves, so rewriting them between calls
 * changes what the next fetch returns. Repo and Prefs state carries across calls within a test, so
 * the steps run in order: import, select, update, then delete.
 */
package com.valvidex.vpn.data

import android.util.Base64
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.servers.Servers

// Subscriptions fetched from a panel (the servers stand-in) with its headers.
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    /**
     * TemporaryFolder gives each test a fresh root that is removed afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var servers: Servers

    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)
    private val a = "vless://id-a@127.0.0.1:1001?security=reality&pbk=K&sid=1#A"
    /**
     * The ss userinfo is base64 of method:password, so the '+' in the password has to survive
     * decoding; userId is checked for it below.
     */
    private val b = "ss://" + b64("aes-128-gcm:p+w") + "@127.0.0.1:1002#B"
    private val c = "trojan://pw@127.0.0.1:1003#C"

    /**
     * The body goes to sub/<name> and the headers, one per line, to sub/<name>.headers; calling it
     * again overwrites both.
     */
    private fun panel(name: String, body: String, vararg headers: String) {
        File(tmp.root, "sub").mkdirs()
        File(tmp.root, "sub/$name").writeText(body)
        File(tmp.root, "sub/$name.headers").writeText(headers.joinToString("\n"))
    }

    /**
     * Servers must be running before any test builds a URL from servers.url.
     */
    @Before fun start() { servers = Servers.start(tmp.root) }
    @After fun stop() = servers.stop()

    @Test
    fun subscriptionUrlImportsServersWithPanelHeaders() = runBlocking {
        // The userinfo header mixes separators with and without spaces and a decimal download
        // value, which must still parse to whole Longs; base64: values are decoded.
        panel("alpha", b64("$a\n$b"), "subscription-userinfo: upload=100; download=2500.0;total=10000; expire=1893456000",
            "profile-title: base64:" + b64("Альфа"), "support-url: http://127.0.0.1/support", "announce: base64:" + b64("Привет"))
        // subClient 1 picks the user-agent asserted on the panel request below.
        Prefs.subClient = 1
        val url = servers.url + "/sub/alpha"
        // The install-config deep link resolves to a subscription URL, adds its 2 servers and
        // returns that URL.
        assertEquals(Repo.LinkImport(2, url, false), Repo.importLink("glory://install-config?url=" + URLEncoder.encode(url, "UTF-8")))
        val sub = Repo.subs.value.single()
        assertEquals(listOf<Any>("Альфа", 100L, 2500L, 10000L, 1893456000L, "http://127.0.0.1/support", "Привет"),
            listOf(sub.name, sub.upload, sub.download, sub.total, sub.expire, sub.supportUrl, sub.announce))
        assertEquals(listOf(a, b), Repo.servers.value.filter { it.subId == sub.id }.map { it.link })
        assertEquals("p+w", Repo.servers.value[1].userId)
        // single also proves that exactly one request reached the panel.
        val h = servers.panelRequests.single()
        assertEquals(listOf("v2rayNG/1.10.23", Prefs.hwid, "Android"), listOf(h["user-agent"], h["x-hwid"], h["x-device-os"]))
        // A panel error reaches the user with the panel's own message.
        val err = Repo.addSubscription(servers.url + "/sub/missing").exceptionOrNull()?.message.orEmpty()
        assertTrue(err, err.startsWith("Панель ответила 404: Подписка не найдена"))
    }

    @Test
    fun updateOneUpdateAllAndDelete() = runBlocking {
        // A plain-text body, not base64, and expire=0 are accepted as well.
        panel("alpha", "$a\n$b", "subscription-userinfo: upload=1; download=2; total=3; expire=0")
        panel("beta", c, "profile-title: Beta")
        assertEquals(2, Repo.importText(servers.url + "/sub/alpha"))
        assertEquals(1, Repo.importText(servers.url + "/sub/beta"))
        // Subscriptions are listed in import order.
        val (alpha, beta) = Repo.subs.value
        // Selecting b lets the update show that the selection follows the link rather than the
        // position.
        Repo.select(Repo.servers.value.first { it.link == b }.id)

        // a is replaced by c, so the update must drop a, add c and keep b together with its
        // selection.
        panel("alpha", "$c\n$b", "subscription-userinfo: upload=5; download=6; total=30; expire=0")
        // updateSubscription returns how many servers the new list holds.
        assertEquals(2, Repo.updateSubscription(alpha).getOrThrow())
        assertEquals(listOf(c, b), Repo.servers.value.filter { it.subId == alpha.id }.map { it.link })
        assertEquals(b, Repo.selected()!!.link)  // the selection follows its link
        assertEquals(listOf(5L, 6L, 30L), Repo.subs.value[0].let { listOf(it.upload, it.download, it.total) })

        panel("beta", "$a\n$c", "profile-title: Beta 2")
        // updateAllSubs returns the total for both subscriptions: 2 from alpha plus 2 from beta.
        assertEquals(4, Repo.updateAllSubs())
        assertEquals("Beta 2", Repo.subs.value[1].name)
        assertEquals(listOf(a, c), Repo.servers.value.filter { it.subId == beta.id }.map { it.link })

        // Deleting alpha removes its servers, and the selection moves to a server from beta.
        Repo.deleteSubscription(alpha.id)
        assertEquals(listOf(beta.id), Repo.subs.value.map { it.id })
        assertEquals(listOf(a, c), Repo.servers.value.map { it.link })
        assertEquals(beta.id, Repo.selected()!!.subId)
    }
}
