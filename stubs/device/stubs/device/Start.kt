// The start (README): runs the app as a phone would, in a Robolectric sandbox, with the servers
// stand-in and the device, and reads the README's commands from a file or standard input.
// Only the host's part lives here: the app's own logic runs unchanged.
package stubs.device

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import com.valvidex.vpn.core.VpnController
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowPixelCopy
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.servers.Servers

object Start {
    /** Arguments: [FILE] (commands; default: standard input). System property glory.root: the project folder. */
    @JvmStatic
    fun main(args: Array<String>) {
        args.firstOrNull()?.let { System.setProperty("glory.commands", it) }
        val result = JUnitCore().run(Session::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        ProcessHandle.current().descendants().forEach { it.destroy() }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** The session, run by Start inside a Robolectric sandbox (not named as a test, so surefire skips it). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Session {
    private var toasts = 0
    private var started = 0
    private var notes = emptyList<String>()
    private var error: String? = null

    @Test
    fun run() {
        val root = File(System.getProperty("glory.root", "."))
        val here = File(System.getProperty("glory.cwd", "."))
        val servers = Servers.start(File(root, "stubs/servers/data"))
        runCatching { servers.listen("127.0.0.2", 80) }.onFailure { println("(IP lookup stand-in not started: $it)") }
        println("servers stand-in: ${servers.url}")
        val device = Device(servers)
        device.launch()
        device.settle(1.5) // the splash
        report(device)
        val input = System.getProperty("glory.commands")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        for (raw in input.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (line.substringBefore(' ')) {
                    "open" -> device.open(arg)
                    "share" -> device.share(arg)
                    "clip" -> device.clip(arg)
                    "tap" -> device.tap(arg)
                    "hold" -> device.hold(arg)
                    "type" -> device.type(arg)
                    "back" -> device.back()
                    "wait" -> device.settle(arg.toDouble())
                    "screen" -> { print(device.screen().ifEmpty { "(nothing on screen: the app is closed)\n" }); if (arg.isNotEmpty()) png(device, File(arg).let { if (it.isAbsolute) it else File(here, arg) }) }
                    "tile" -> println(device.tile())
                    "widget" -> println(device.widgets())
                    "widget-tap" -> device.widgetTap(arg.substringBefore(' '), arg.substringAfter(' ', "").trim())
                    "quit" -> break
                    else -> println("commands: open LINK, share TEXT, clip TEXT, tap TEXT, hold TEXT, type TEXT, back, wait SECONDS, " +
                        "screen [FILE.png], tile, widget, widget-tap WIDGET TEXT, quit")
                }
            } catch (e: Throwable) {
                println("! $e")
            }
            report(device)
        }
        device.close()
        servers.stop()
    }

    // What came since the last command: toasts, notifications, activities opened elsewhere, the VPN state.
    private fun report(d: Device) {
        d.settle()
        d.toasts.drop(toasts).forEach { println("toast: $it") }
        toasts = d.toasts.size
        d.started.drop(started).forEach { println("opened outside the app: $it") }
        started = d.started.size
        val now = d.notifications()
        now.filter { it !in notes }.forEach { println("notification: $it") }
        notes = now
        VpnController.error.value.takeIf { it != error }?.let { println("error: $it") }
        error = VpnController.error.value
        println("state: ${d.state()}")
    }

    // Draws the windows into FILE where native drawing is available (x86_64), else says so.
    private fun png(d: Device, file: File) {
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) return println("(no drawing on this host: text only)")
        val decor = d.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (v in d.roots()) {
            // Robolectric's PixelCopy renders a window's views with the hardware renderer (Compose needs it).
            val shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            ReflectionHelpers.callStaticMethod<Unit>(ShadowPixelCopy::class.java, "takeScreenshot",
                ClassParameter.from(View::class.java, v), ClassParameter.from(Bitmap::class.java, shot), ClassParameter.from(Rect::class.java, null))
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            canvas.drawBitmap(shot, at[0].toFloat(), at[1].toFloat(), null)
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(drawn: $file)")
    }
}
