// Stand-in for the phone around the app (test scope: runs inside a Robolectric sandbox), used by the
// tests and by the start. It launches the manifest's launcher activity, answers the system's VPN
// consent "OK", delivers started services to the real service classes, advances the main looper's
// clock while background threads work, reads and presses the Compose UI through its semantics,
// presses the quick-settings tile, places and renders the home-screen widgets, and collects toasts
// and notifications. The olcRTC program stand-in (stubs/olcrtc) is put into nativeLibraryDir, and the
// apps of apps.txt beside this file are installed.
package stubs.device

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.service.quicksettings.Tile
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.center
import androidx.compose.ui.unit.toOffset
import androidx.work.testing.WorkManagerTestInitHelper
import com.valvidex.vpn.core.GloryTileService
import com.valvidex.vpn.core.VpnController
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.ui.MainActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowService
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.servers.Servers

class Device(val servers: Servers?) {
    val app = RuntimeEnvironment.getApplication()!!
    val toasts: MutableList<String> = mutableListOf()
    /** Activities the app started that nothing on this phone opens (browser, share sheet…). */
    val started: MutableList<String> = mutableListOf()
    var controller: ActivityController<MainActivity>? = null
        private set
    val activity: MainActivity get() = controller!!.get()

    // The system's VPN consent dialog; VpnService.prepare returns it until it was answered.
    private val consent = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
    private val services = LinkedHashMap<String, ServiceController<Service>>()
    private var startId = 0
    private var toastsSeen = 0
    private var tile: ServiceController<GloryTileService>? = null
    private val widgetIds = LinkedHashMap<String, Int>()

    init {
        servers?.let { Prefs.serverUrl = it.url }
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Frames come every 16 ms of the looper's clock (by default Robolectric runs each at once,
        // moving the clock, so a window that asks for frames without end never lets the looper idle).
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ShadowVpnService.setPrepareResult(consent)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val lib = File(app.applicationInfo.nativeLibraryDir ?: File(app.filesDir.parentFile, "lib").path)
        app.applicationInfo.nativeLibraryDir = lib.path
        lib.mkdirs()
        val cp = (System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"))
            .split(File.pathSeparator).joinToString(File.pathSeparator) { File(it).absolutePath }
        val java = File(System.getProperty("java.home"), "bin/java").path
        File(lib, "libolcrtc.so").apply {
            writeText("#!/bin/sh\nexec '$java' -cp '$cp' stubs.olcrtc.Main \"\$@\"\n")
            setExecutable(true)
        }
        File(System.getProperty("glory.root", "."), "stubs/device/stubs/device/apps.txt").readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('|') }.forEach { (pkg, label, kind, permissions) ->
                shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                    packageName = pkg
                    requestedPermissions = permissions.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray()
                    applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; if (kind == "system") flags = ApplicationInfo.FLAG_SYSTEM }
                })
            }
    }

    /** Starts the launcher activity (or the activity INTENT names) as the home screen would. */
    fun launch(intent: Intent? = null): MainActivity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity::class.java.name)
        val i = intent ?: launcher
        if (i.component == null) i.component = launcher.component
        @Suppress("UNCHECKED_CAST")
        controller = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<MainActivity>, i).setup()
        settle()
        return activity
    }

    /** Lets SECONDS pass: the main looper's clock and real time, in steps, doing what the system does. */
    fun settle(seconds: Double = 0.3) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = (seconds * 1000).toLong()
        do {
            deliver()
            val step = minOf(left, 20L)
            looper.idleFor(Duration.ofMillis(step))
            layout()
            if (step > 0) Thread.sleep(step)
            left -= step
        } while (left > 0)
        deliver()
        looper.idle()
        layout()
        val shown = shadowOf(app).shownToasts
        while (toastsSeen < shown.size) toasts += ReflectionHelpers.getField<Any?>(Shadow.extract(shown[toastsSeen++]), "text").toString()
    }

    // Compose lays out when the view draws, which Robolectric skips.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun layout() = composeRoots().forEach { it.measureAndLayoutForTest() }

    private fun deliver() {
        val system = shadowOf(app)
        services.entries.removeIf { (_, c) -> Shadow.extract<ShadowService>(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        while (true) services.remove(system.nextStoppedService?.component?.className ?: break)?.destroy()
        while (true) {
            val i = system.nextStartedService ?: break
            val name = i.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val c = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, i).create() }
            c.get().onStartCommand(i, 0, ++startId)
        }
        controller?.get()?.let { a ->
            while (true) {
                val r = shadowOf(a).nextStartedActivityForResult ?: break
                if (r.intent.component != consent.component) continue
                ShadowVpnService.setPrepareResult(null)
                shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null)
            }
        }
        while (true) {
            val i = system.nextStartedActivity ?: break
            when {
                i.component == consent.component -> {}
                i.component?.packageName == app.packageName -> toActivity(i)
                else -> started += listOfNotNull(i.action, i.dataString, i.getStringExtra(Intent.EXTRA_TEXT), i.component?.className).joinToString(" ")
            }
        }
    }

    // An intent for the app's activity: onNewIntent if it runs, else a new launch.
    private fun toActivity(i: Intent) {
        val a = controller?.get()
        if (a == null || a.isFinishing || a.isDestroyed) launch(i) else controller!!.newIntent(i)
    }

    fun open(link: String) = send(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    fun share(text: String) = send(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))
    private fun send(i: Intent) {
        toActivity(i.setClassName(app, MainActivity::class.java.name))
        settle()
    }

    fun clip(text: String) = app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("text", text))

    // Every window on screen, bottom first (activities, dialogs, popups).
    fun roots(): List<View> = ReflectionHelpers.getField<List<View>>(android.view.WindowManagerGlobal.getInstance(), "mViews")
        .filter { it.isShown }

    private fun composeRoots(): List<RootForTest> = roots().flatMap { find(it) { v -> v is RootForTest } }.map { it as RootForTest }

    private fun find(v: View, test: (View) -> Boolean): List<View> =
        (if (test(v)) listOf(v) else emptyList()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it), test) } } ?: emptyList())

    private fun visible(n: SemanticsNode) = n.layoutInfo.isPlaced && n.boundsInWindow.width > 0 && n.boundsInWindow.height > 0

    private fun words(n: SemanticsNode): List<String> = n.config.let { c ->
        c.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text)
    }.map { it.trim() }.filter { it.isNotEmpty() }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    /** The visible Compose UI as text, one node a line: texts, descriptions, [buttons], {fields}. */
    fun screen(): String = buildString { composeRoots().forEach { walk(it.semanticsOwner.rootSemanticsNode, 0) } }

    private fun StringBuilder.walk(n: SemanticsNode, depth: Int) {
        if (n.parent != null && !visible(n)) return
        val c = n.config
        val field = c.getOrNull(SemanticsProperties.EditableText)?.let { " {$it}" } ?: ""
        var label = (c.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text })
            .distinct().joinToString(" ").trim() + field
        when (c.getOrNull(SemanticsProperties.ToggleableState)) { ToggleableState.On -> label += " (on)"; ToggleableState.Off -> label += " (off)"; else -> {} }
        if (c.getOrNull(SemanticsProperties.Selected) == true) label += " (selected)"
        if (SemanticsActions.OnClick in c) label = "[${label.trim()}]"
        if (label.isNotBlank()) appendLine("  ".repeat(depth) + label.trim())
        n.children.forEach { walk(it, if (label.isNotBlank()) depth + 1 else depth) }
    }

    fun tap(text: String) = act(text, SemanticsActions.OnClick)
    fun hold(text: String) = act(text, SemanticsActions.OnLongClick)

    // Nodes of the top window (a dialog, sheet or menu keeps touches from the windows below).
    private fun top(): List<SemanticsNode> = composeRoots().lastOrNull()?.let { all(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()

    // The node showing TEXT (equal, else containing; on-screen nodes first), or its nearest ancestor
    // with the action. One scrolled out of view is scrolled in first, as a user would.
    private fun act(text: String, key: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>) {
        val (shown, hidden) = top().filter { it.layoutInfo.isPlaced }.partition { visible(it) }
        val target = listOf(shown, hidden).flatMap { l -> l.filter { text in words(it) } + l.filter { n -> words(n).any { text in it } } }
            .firstNotNullOfOrNull { n -> generateSequence(n) { it.parent }.firstOrNull { key in it.config } }
            ?: error("nothing to ${key.name} showing \"$text\"")
        generateSequence(target.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config }?.takeIf { !visible(target) }?.let { s ->
            val (a, b) = target.positionInRoot + target.size.center.toOffset() to s.positionInRoot + s.size.center.toOffset()
            s.config[SemanticsActions.ScrollBy].action!!.invoke(a.x - b.x, a.y - b.y)
            settle()
        }
        target.config[key].action!!.invoke()
        settle()
    }

    /** Sets TEXT into the focused text field, else into the first visible one. */
    fun type(text: String) {
        val fields = top().filter { SemanticsActions.SetText in it.config && visible(it) }
        val f = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.firstOrNull() ?: error("no text field")
        f.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /** The back key: to the top dialog or popup, else to the activity (which may finish). */
    fun back() {
        if (controller?.get()?.isDestroyed != false) return settle() // nothing of the app on screen
        val top = roots().lastOrNull()
        if (top != null && top !== controller?.get()?.window?.decorView) {
            top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        } else activity.onBackPressedDispatcher.onBackPressed()
        settle()
        if (activity.isFinishing && !activity.isDestroyed) controller!!.pause().stop().destroy()
    }

    /** Presses the quick-settings tile; returns how the tile looks afterwards. */
    fun tile(): String {
        val s = (tile ?: Robolectric.buildService(GloryTileService::class.java).create().also { tile = it }).get()
        s.onStartListening()
        s.onClick()
        settle()
        s.onStartListening()
        val t = s.qsTile
        return "${t.label}: ${if (t.state == Tile.STATE_ACTIVE) "on" else "off"}" + (t.subtitle?.takeIf { it.isNotEmpty() }?.let { " · $it" } ?: "")
    }

    /** Places both widgets (once), updates them through their receivers and prints what they show. */
    fun widgets(): String {
        val manager = AppWidgetManager.getInstance(app)
        if (widgetIds.isEmpty()) {
            shadowOf(manager).setAllowedToBindAppWidgets(true)
            val receivers = app.packageManager.queryBroadcastReceivers(
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), PackageManager.GET_META_DATA)
            for (r in receivers) {
                val cn = ComponentName(app, r.activityInfo.name)
                val xml = app.resources.getXml(r.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
                while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG) continue
                val a = app.resources.obtainAttributes(xml, intArrayOf(android.R.attr.minWidth, android.R.attr.minHeight))
                val info = AppWidgetProviderInfo().apply { provider = cn; minWidth = a.getDimensionPixelSize(0, 0); minHeight = a.getDimensionPixelSize(1, 0) }
                a.recycle()
                shadowOf(manager).addInstalledProvider(info)
                val density = app.resources.displayMetrics.density
                val options = Bundle().apply {
                    putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, (info.minWidth / density).toInt()); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, (info.minWidth / density).toInt())
                    putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, (info.minHeight / density).toInt()); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, (info.minHeight / density).toInt())
                }
                val id = widgetIds.size + 1
                manager.bindAppWidgetIdIfAllowed(id, cn, options)
                widgetIds[r.activityInfo.name.substringAfterLast('.').removeSuffix("Receiver").removeSuffix("Widget").lowercase()] = id
            }
        }
        for ((_, id) in widgetIds) {
            // Straight to the one receiver: Robolectric's sendBroadcast also hands an explicit intent to every matching filter.
            val receiver = Class.forName(manager.getAppWidgetInfo(id).provider.className).getDeclaredConstructor().newInstance() as BroadcastReceiver
            receiver.setPendingResult(ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult::class.java, "create",
                ClassParameter.from(Int::class.javaPrimitiveType, 0), ClassParameter.from(String::class.java, null),
                ClassParameter.from(Bundle::class.java, null), ClassParameter.from(Boolean::class.javaPrimitiveType, false)))
            receiver.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        }
        settle(1.0)
        // The first render (a new Glance session) may take a few seconds.
        repeat(50) { if (widgetIds.values.any { shadowOf(manager).getViewFor(it) == null }) settle(0.2) }
        return widgetIds.entries.joinToString("\n") { (name, id) -> "$name: " + (shadowOf(manager).getViewFor(id)?.let { describe(it).joinToString(" | ") } ?: "(not rendered)") }
    }

    private fun viewWords(v: View): List<String> = listOfNotNull((v as? TextView)?.text?.toString(), v.contentDescription?.toString())
        .map { it.trim() }.filter { it.isNotEmpty() }

    // Texts and descriptions; a clickable view is one [button] of its texts, beside the buttons inside it.
    private fun describe(v: View): List<String> {
        if (v.visibility != View.VISIBLE) return emptyList()
        val inner = viewWords(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { describe(g.getChildAt(it)) } } ?: emptyList())
        if (!v.hasOnClickListeners()) return inner
        val (buttons, texts) = inner.partition { it.startsWith("[") }
        return listOf("[" + texts.joinToString(" ") + "]") + buttons
    }

    private fun all(v: View): List<View> = find(v) { true }
    private fun shown(v: View) = generateSequence(v) { it.parent as? View }.all { it.visibility == View.VISIBLE }

    /** Presses what shows TEXT in WIDGET ("small", "wide"): the view or its nearest clickable parent. */
    fun widgetTap(widget: String, text: String) {
        if (widgetIds.isEmpty()) widgets()
        val id = widgetIds.entries.firstOrNull { widget.lowercase() in it.key }?.value ?: error("no widget \"$widget\"")
        val views = all(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)).filter { shown(it) }
        val hit = (views.filter { text in viewWords(it) } + views.filter { v -> viewWords(v).any { text in it } })
            .firstNotNullOfOrNull { v -> generateSequence(v) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } }
            ?: error("nothing to press showing \"$text\" in $widget")
        hit.performClick()
        settle(1.0)
    }

    fun notifications(): List<String> = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.map {
        val e = it.notification.extras
        listOfNotNull(e.getCharSequence("android.title"), e.getCharSequence("android.text")).joinToString(": ")
    }

    fun state(): String = VpnController.state.value.name

    /** Closes the activity and the services (which stop the core and olcRTC). */
    fun close() {
        controller?.get()?.let { if (!it.isDestroyed) controller!!.pause().stop().destroy() }
        services.values.forEach { it.destroy() }
        services.clear()
        settle(0.1)
    }
}
