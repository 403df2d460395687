/*
 * Drives the Servers tab through Device by pressing visible text, then checks Repo's lists,
 * toasts, the VPN state and what a restart brings back. Servers are either imported on screen or
 * added to Repo before launch(). restart() closes the activity, reinitialises Prefs and reloads
 * Repo before launching again, so asserts after it see only what was stored. Each test starts from
 * ScreenTest's fresh temporary folder and servers.
 */
package com.valvidex.vpn.ui.screens

import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.valvidex.vpn.core.GloryVpnService
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.Repo
import java.io.File
import java.util.Base64
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.ShadowVpnBuilder

// Import (paste, manual entry, subscription dialog), subscription cards and the list on the Servers tab.
@RunWith(RobolectricTestRunner::class)
class ServersScreenTest : ScreenTest() {
    /**
     * Names come from Repo, not the screen, so order asserts check the stored order.
     */
    private fun names() = Repo.servers.value.map { it.name }
    private fun launch() = launch("Серверы")
    /** The app starts again from what it stored. */
    private fun restart() { dev.close(); Prefs.init(dev.app); Repo.load(); launch() }

    // Device.tap presses the first match; the header's "Обновить" (all) comes before a card's own.
    private fun tapLast(text: String) {
        // Reaches the Compose root as the first child of the first child of the content view; any
        // other view shape makes a cast fail.
        val root = (dev.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as RootForTest
        // Unlike Device.tap, this searches unmerged nodes by content description only and takes
        // the last match in tree order; no match throws.
        val node = root.semanticsOwner.getAllSemanticsNodes(false).last { text in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        // The nearest ancestor with a click action is pressed, with no scrolling into view first.
        generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        dev.settle()
    }

    @Test
    fun pasteAndManualEntryAddServersThatStay() {
        launch()
        assertTrue(dev.screen(), "Пока нет серверов" in dev.screen())
        // With the clipboard still empty, pasting only shows a toast.
        dev.tap("Добавить"); dev.tap("Вставить из буфера")
        assertEquals("Буфер обмена пуст", dev.toasts.last())
        dev.clip(link("Альфа", 1001))
        dev.tap("Добавить сервер"); dev.tap("Вставить из буфера")
        waitFor { "Добавлено серверов: 1" in dev.toasts }
        // The same link pasted again adds nothing, which the last toast reports.
        dev.tap("Добавить сервер"); dev.tap("Вставить из буфера")
        waitFor { dev.toasts.last() == "Ничего нового не найдено" }
        dev.tap("Добавить сервер"); dev.tap("Ввести ключ вручную")
        // Two links on separate lines in one entry become two servers.
        dev.type(link("Бета", 1002) + "\n" + link("Гамма", 1003)); dev.tap("Готово")
        waitFor { "Добавлено серверов: 2" in dev.toasts }
        restart()
        assertEquals(listOf("Альфа", "Бета", "Гамма"), names())
        assertTrue(names().all { it in dev.screen() })
        // After the restart, the first stored server is the selected one.
        assertEquals(Repo.servers.value[0].id, Repo.selectedId.value)
    }

    @Test
    fun selectRestartsRunningVpnThenRenameCopyShareDelete() {
        add(link("Альфа", 1001), link("Бета", 1002))
        // Destructuring takes the first two servers in the order they were added.
        val (alpha, beta) = Repo.servers.value
        launch()
        // Device answers the consent dialog with RESULT_OK during settle, so the VPN comes up
        // without a tap.
        dev.activity.toggleVpn()
        waitFor { dev.state() == "CONNECTED" && GloryVpnService.activeServerId == alpha.id }
        // Kept for the identity check below, which shows whether switching servers built the
        // tunnel again.
        val tun = ShadowVpnBuilder.last
        dev.tap("Бета")
        waitFor { dev.state() == "CONNECTED" && GloryVpnService.activeServerId == beta.id }
        // Device.notifications joins each notification's title and text with ": ", so the name
        // leads the line.
        assertTrue(ShadowVpnBuilder.last !== tun && dev.notifications().any { it.startsWith("Бета") })
        // The chosen server again: no restart.
        val now = ShadowVpnBuilder.last
        dev.tap("Бета"); dev.settle(1.0)
        assertSame(now, ShadowVpnBuilder.last)

        // After the rename, later long presses must find the server as "Гамма".
        dev.hold("Бета"); dev.tap("Переименовать"); dev.type("Гамма"); dev.tap("Готово")
        dev.hold("Гамма"); dev.tap("Копировать ключ")
        // The copied key is the server's link as stored, unchanged by the rename.
        assertEquals(beta.link, clip())
        dev.hold("Гамма"); dev.tap("Поделиться")
        // Nothing on the device opens the chooser, so Device records it in started, starting with
        // its action.
        assertTrue(dev.started.toString(), dev.started.last().startsWith("android.intent.action.CHOOSER"))
        dev.hold("Гамма"); dev.tap("Удалить")
        // Deleting the selected server leaves the remaining one selected.
        assertEquals(listOf("Альфа"), names())
        assertEquals(alpha.id, Repo.selectedId.value)
        restart()
        assertEquals(listOf("Альфа"), names())
        assertFalse("Гамма" in dev.screen())
    }

    @Test
    fun pingOneAllAndSortByPing() {
        val up = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Takes a free port and closes it at once, so connecting there is refused.
        val down = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).run { close(); localPort }
        add(link("Медленный", down), link("Быстрый", up.localPort))
        launch()
        dev.hold("Быстрый"); dev.tap("Проверить пинг")
        // Index 1 is "Быстрый", the second added; only it was checked.
        waitFor { Repo.servers.value[1].ping > 0 }
        assertEquals(-1, Repo.servers.value[0].ping)
        dev.tap("Тест задержки")
        // The full test gives the refused server a value below -2 and the other a positive one.
        waitFor { Repo.servers.value[0].ping < -2 && Repo.servers.value[1].ping > 0 }
        assertTrue(dev.screen(), "ошибка" in dev.screen() && " мс" in dev.screen())
        dev.tap("Сортировка")
        assertEquals("Отсортировано по задержке", dev.toasts.last())
        // Sorting reorders Repo's list itself, so the order survives the restart below.
        assertEquals(listOf("Быстрый", "Медленный"), names())
        restart()
        assertEquals(listOf("Быстрый", "Медленный"), names())
        up.close()
    }

    @Test
    fun subscriptionAddUpdateCollapseDelete() {
        val sub = File(tmp.root, "sub").apply { mkdirs() }
        File(sub, "demo").writeText(link("Sub-1", 1001) + "\n" + link("Sub-2", 1002))
        // Upload and download of 1048576 bytes each make 2.0 МБ against a total of 10485760 bytes,
        // which shows as 10.0 МБ.
        File(sub, "demo.headers").writeText("profile-title: base64:${Base64.getEncoder().encodeToString("Демо-панель".toByteArray())}\nsubscription-userinfo: upload=1048576; download=1048576; total=10485760\nsupport-url: http://127.0.0.1/help\n")
        // A server of its own, so "Мои серверы" appears beside the subscription's group.
        add(link("Своё", 1009))
        launch()
        dev.tap("Добавить сервер"); dev.tap("Добавить подписку")
        dev.type(servers.url + "/sub/demo"); dev.tap("Готово")
        waitFor { "Добавлено серверов: 2" in dev.toasts }
        assertTrue(listOf("Демо-панель", "Sub-2", "Использовано 2.0 МБ из 10.0 МБ", "Мои серверы").all { it in dev.screen() })
        // The support link opens outside the app, so it is recorded as VIEW plus its URL.
        dev.tap("Поддержка")
        assertTrue(dev.started.toString(), "android.intent.action.VIEW http://127.0.0.1/help" in dev.started)

        // A third link, so the card's refresh must report 3.
        File(sub, "demo").appendText("\n" + link("Sub-3", 1003))
        tapLast("Обновить")
        waitFor { "Обновлено: 3" in dev.toasts }
        assertTrue("Sub-3" in dev.screen())
        // tap takes the first match: the header's refresh of all subscriptions.
        dev.tap("Обновить")
        waitFor { "Подписки обновлены: 3 серверов" in dev.toasts }

        // Groups collapse, and stay so after a restart.
        dev.tap("Демо-панель"); dev.tap("Мои серверы")
        assertFalse(dev.screen().let { "Sub-1" in it || "Своё" in it })
        restart()
        assertFalse(dev.screen().let { "Sub-1" in it || "Своё" in it })
        // Only "Мои серверы" is expanded again.
        dev.tap("Мои серверы")
        assertTrue("Своё" in dev.screen())

        // Removes the subscription together with its servers, leaving only the app's own server.
        dev.tap("Удалить")
        assertTrue(Repo.subs.value.isEmpty())
        assertEquals(listOf("Своё"), names())
        restart()
        assertFalse("Демо-панель" in dev.screen())
    }
}
