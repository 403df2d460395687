/*
 * Tests Remote, the client of the app server: heartbeat contacts Prefs.serverUrl, reads the
 * returned config JSON and sets Remote's observable values for banner, announcement, reminders,
 * maintenance, update and settings, along with the online counters, the ban flag, admin-managed
 * servers in Repo and push notifications. Servers plays the app server, and each test changes its
 * config, banned set or recorded events between beats. Remote and Prefs are singletons, so values
 * persist from one beat to the next and teardown clears the ban.
 */
package com.valvidex.vpn.net

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.valvidex.vpn.R
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.Repo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.servers.Servers

// The app server (heartbeat config, admin servers, pushes, events) through the stand-in.
@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var servers: Servers
    /**
     * Robolectric's application, passed to heartbeat and used to reach the notification service.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * serverUrl must point at the fixture before any heartbeat or event call.
     */
    @Before fun start() {
        servers = Servers.start(tmp.root)
        Prefs.serverUrl = servers.url
    }
    @After fun stop() {
        servers.stop()
        Remote.banned.value = false  // Remote outlives the test: don't leave later tests banned
    }

    /**
     * Sets the config the server will return, then runs one heartbeat to completion.
     */
    private fun beat(config: String) = runBlocking {
        servers.config = config
        Remote.heartbeat(app, true)
    }

    @Test
    fun heartbeatAppliesEachSectionPresentAbsentDisabled() {
        // Every section is enabled; fields absent here, such as the banner's button label and
        // colour, must come out as the defaults listed in present.
        beat("""{"banner":{"enabled":true,"rev":3,"title":"B","text":"t","url":"http://127.0.0.1/b"},
            "announcement":{"enabled":true,"rev":2,"title":"A","text":"Текст","level":"warn"},
            "reminders":{"days_title":"","url":"http://127.0.0.1/pay"},"maintenance":{"enabled":true,"text":"Работы"},
            "update":{"version_code":23,"version_name":"2.0","url":"http://127.0.0.1/a.apk","force":true},
            "settings":{"show_online":false,"support_url":"http://127.0.0.1/s","channel_url":"http://127.0.0.1/c"}}""")
        val present = listOf(
            Banner(3, "B", "t", "", "Открыть", "http://127.0.0.1/b", "#2AABEE", true), Announcement(2, "A", "Текст", "warn"),
            Reminders(url = "http://127.0.0.1/pay"), "Работы", UpdateInfo(23, "2.0", "http://127.0.0.1/a.apk", "", true),
            false, "http://127.0.0.1/s", "http://127.0.0.1/c")
        // Rereads all eight values so they can be compared with present after each beat.
        fun state() = listOf(Remote.banner.value, Remote.announcement.value, Remote.reminders.value, Remote.maintenance.value,
            Remote.update.value, Remote.showOnline.value, Remote.supportUrl.value, Remote.channelUrl.value)
        assertEquals(true, Remote.reachable.value)
        // The stand-in counted this device, not connected.
        assertEquals(listOf(1, 0), listOf(Remote.online.value, Remote.vpnOnline.value))
        assertFalse(Remote.banned.value)
        assertEquals(present, state())
        // show_online false is also cached in Prefs.
        assertFalse(Prefs.showOnlineCached)

        beat("")  // no config: every section keeps its value
        assertEquals(present, state())

        // Disabled sections, a blank announcement text, an update with a lower version_code and an
        // empty settings object each clear their value; settings falls back to showOnline true and
        // empty URLs.
        beat("""{"banner":{"enabled":false},"announcement":{"enabled":true,"text":" "},"reminders":{"enabled":false},
            "maintenance":{"enabled":false,"text":"x"},"update":{"version_code":22,"url":"http://127.0.0.1/a.apk"},"settings":{}}""")
        // Disabled reminders stay as an object with enabled false instead of null.
        assertEquals(listOf(null, null, Reminders(enabled = false), null, null, true, "", ""), state())

        // The server decides the ban from the device id it receives.
        servers.banned = setOf(Prefs.deviceId)
        beat("")
        assertTrue(Remote.banned.value)
    }

    @Test
    fun eventPostsAndUnreachableServer() = runBlocking {
        // event returns a Result, and the server records the event name.
        assertTrue(Remote.event("connect").isSuccess)
        assertEquals(listOf("connect"), servers.events)
        // Pointing at a port with nothing listening makes heartbeat mark the server unreachable
        // and makes event fail.
        Prefs.serverUrl = "http://127.0.0.1:1"
        Remote.heartbeat(app, true)
        assertEquals(false, Remote.reachable.value)
        assertTrue(Remote.event("x").isFailure)
    }

    @Test
    fun adminServersAppliedOncePerVersion() {
        // A subscription that the admin links refer to is imported first.
        File(tmp.root, "sub").mkdirs()
        File(tmp.root, "sub/alpha").writeText("trojan://pw@127.0.0.1:1003#C")
        runBlocking { Repo.importText(servers.url + "/sub/alpha") }
        // The links field mixes one share link and a subscription URL; servers from both end up
        // under subId admin.
        fun cfg(v: Int, on: Boolean) = """{"servers":{"version":$v,"enabled":$on,"title":"Админ",
            "links":"vless://id@127.0.0.1:1001?security=tls#A\n${servers.url}/sub/alpha"}}"""
        fun admin() = Repo.servers.value.filter { it.subId == "admin" }.map { it.name }

        beat(cfg(5, true))
        // The admin subscription is placed first with the config's title, ahead of the earlier
        // user subscription, whose name is empty.
        assertEquals(listOf("admin" to "Админ", Repo.subs.value[1].id to ""), Repo.subs.value.map { it.id to it.name })
        // A comes from the share link and C from fetching the subscription URL.
        assertEquals(listOf("A", "C"), admin())
        assertEquals(5, Prefs.adminServersVersion)

        // A is deleted locally; since version 5 was already applied, the next beat must not bring
        // it back.
        Repo.delete(Repo.servers.value.first { it.name == "A" && it.subId == "admin" }.id)
        beat(cfg(5, true))  // same version: not applied again
        assertEquals(listOf("C"), admin())

        // A newer version with enabled false removes the admin subscription and its servers and
        // still records the version.
        beat(cfg(6, false))
        assertEquals(1, Repo.subs.value.size)
        assertEquals(emptyList<String>(), admin())
        assertEquals(6, Prefs.adminServersVersion)
    }

    @Test
    fun pushShownOncePerNewIdWithPermission() {
        // Robolectric's shadow of the notification manager, used to read posted notifications.
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        fun push(id: Int) = """{"push":{"id":$id,"title":"Новость $id","text":"Текст $id"}}"""
        beat(push(7))  // the very first id is only remembered
        assertEquals(7L, Prefs.lastPushId)
        assertTrue(nm.allNotifications.isEmpty())
        // Repeating id 8 must post only one notification.
        beat(push(8))
        beat(push(8))
        val n = nm.allNotifications.single()
        assertEquals(listOf<Any?>("glory_news", "Новость 8", "Текст 8", R.drawable.ic_notification),
            listOf(n.channelId, n.extras.getString(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(), n.smallIcon.resId))
        // Without the permission the push is not shown, yet its id is still stored so it is not
        // shown later.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        beat(push(9))
        assertEquals(1, nm.allNotifications.size)
        assertEquals(9L, Prefs.lastPushId)
    }
}
