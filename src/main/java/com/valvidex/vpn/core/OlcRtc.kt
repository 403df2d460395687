package com.valvidex.vpn.core

import android.content.Context
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.ServerProfile
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque

// Мост к olcRTC. Бинарник libolcrtc.so берётся из nativeLibraryDir и
// запускается дочерним процессом, который поднимает локальный socks5 на PORT.
object OlcRtc {
    const val PORT = 10870
    /**
     * Upper bound for start's readiness wait. Each poll sleeps 300 ms, plus up to 300 ms for the
     * connect attempt.
     */
    private const val READY_TIMEOUT_MS = 25_000L

    /**
     * Written by start and stop and read by isRunning, possibly from different threads.
     */
    @Volatile
    private var proc: Process? = null
    /**
     * Holds the child's last 40 output lines, filled by the reader thread. Every access locks on
     * this object.
     */
    private val output = ArrayDeque<String>()

    fun binary(ctx: Context): File = File(ctx.applicationInfo.nativeLibraryDir, "libolcrtc.so")

    /**
     * start refuses to run when this is false.
     */
    fun available(ctx: Context) = binary(ctx).exists()

    /** Разбор ссылки формата olcrtc://<провайдер>?<транспорт><настройки>@<комната>#<ключ>$<название> */
    fun parse(link: String): ServerProfile? {
        // Without "://" the whole trimmed link is used as the body.
        val body = link.trim().substringAfter("://")
        // takeIf { it > 0 } rejects both a missing separator and one at index 0, so an empty
        // provider fails here, as do an empty spec at the later checks.
        val qAt = body.indexOf('?').takeIf { it > 0 } ?: return null
        val provider = body.substring(0, qAt).trim().lowercase()
        val params = body.substring(qAt + 1)
        // lastIndexOf lets '#' appear in the room id, and the key and name come after the last
        // one.
        val hashAt = params.lastIndexOf('#').takeIf { it > 0 } ?: return null
        val head = params.substring(0, hashAt)
        val atIdx = head.indexOf('@').takeIf { it > 0 } ?: return null
        // atIdx is an index into head, which starts at the same offset as params, so it can slice
        // params directly.
        val spec = params.substring(0, atIdx)
        val transport = spec.substringBefore('<').trim()
        // настройки транспорта в угловых скобках после его имени
        val settings = if ('<' in spec) {
            // For vp8channel<vp8-fps=30&vp8-batch=4> this gives vp8-fps=30&vp8-batch=4. Any text
            // after the last '>' is dropped.
            spec.substringAfter('<').substringBeforeLast('>')
        } else ""
        val roomId = params.substring(atIdx + 1, hashAt).trim()
        val rest = params.substring(hashAt + 1)
        // The key runs up to the first '$', and the name is everything after it.
        val key = rest.substringBefore('$').trim()
        var name = if ('$' in rest) rest.substringAfter('$').trim() else ""
        if (provider.isBlank() || transport.isBlank() || roomId.isBlank() || key.isBlank()) return null
        if (name.isBlank()) name = "olcRTC · ${providerName(provider)}"
        return ServerProfile(
            name = name, protocol = "olcrtc",
            address = provider, port = PORT, userId = key,
            network = transport,     // транспорт
            host = roomId,           // id комнаты
            path = settings,         // настройки транспорта через &
            link = link.trim(),
        )
    }

    /**
     * Display label for a provider id. Unknown ids are shown as given.
     */
    fun providerName(p: String) = when (p) {
        "telemost" -> "Телемост"
        "wbstream" -> "WB Stream"
        "jitsi" -> "Jitsi"
        else -> p
    }

    /**
     * Backslashes are escaped before quotes, so the backslash added for each quote is not doubled.
     */
    private fun yamlQuote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /**
     * YAML-конфиг для olcrtc: auth.provider, room.id, crypto.key,
     * net.transport, net.dns, плюс секция только активного транспорта.
     * Параметры из ссылки (video-w, fps, ...) переводятся в поля YAML
     * (video.width, ...), поэтому YAML строится вручную.
     */
    private fun yaml(p: ServerProfile): String {
        // Splits the settings string on '&'. Pieces with no '=' or with an empty key are dropped,
        // the value is everything after the first '=', and a repeated key keeps its last value.
        val q: Map<String, String> = p.path.split('&').mapNotNull { part ->
            val k = part.substringBefore('=', "").trim()
            if (k.isEmpty()) null else k to part.substringAfter('=').trim()
        }.toMap()
        val sb = StringBuilder()
        sb.append("mode: cnc\n")
        sb.append("auth:\n  provider: ").append(yamlQuote(p.address))
        sb.append("\nroom:\n  id: ").append(yamlQuote(p.host))
        sb.append("\ncrypto:\n  key: ").append(yamlQuote(p.userId))
        sb.append("\nnet:\n  transport: ").append(yamlQuote(p.network))
        // The DNS server comes from Prefs, with port 53 appended.
        sb.append("\n  dns: ").append(yamlQuote(Prefs.dns + ":53"))
        sb.append('\n')
        // Only the section for the chosen transport is written, and any other transport gets none.
        // A key that is absent, or a numeric value that is not an integer, writes no line, so
        // video-w=abc adds nothing.
        when (p.network) {
            "videochannel" -> {
                sb.append("video:\n")
                q["video-w"]?.toIntOrNull()?.let { sb.append("  width: $it\n") }
                q["video-h"]?.toIntOrNull()?.let { sb.append("  height: $it\n") }
                q["video-fps"]?.toIntOrNull()?.let { sb.append("  fps: $it\n") }
                q["video-codec"]?.let { sb.append("  codec: ").append(yamlQuote(it)).append('\n') }
                q["video-qr-size"]?.toIntOrNull()?.let { sb.append("  qr_size: $it\n") }
                q["video-qr-recovery"]?.let { sb.append("  qr_recovery: ").append(yamlQuote(it)).append('\n') }
                q["video-tile-module"]?.toIntOrNull()?.let { sb.append("  tile_module: $it\n") }
                q["video-tile-rs"]?.toIntOrNull()?.let { sb.append("  tile_rs: $it\n") }
            }
            "seichannel" -> {
                sb.append("sei:\n")
                q["fps"]?.toIntOrNull()?.let { sb.append("  fps: $it\n") }
                q["batch"]?.toIntOrNull()?.let { sb.append("  batch_size: $it\n") }
                q["frag"]?.toIntOrNull()?.let { sb.append("  fragment_size: $it\n") }
                q["ack-ms"]?.toIntOrNull()?.let { sb.append("  ack_timeout_ms: $it\n") }
            }
            "vp8channel" -> {
                sb.append("vp8:\n")
                q["vp8-fps"]?.toIntOrNull()?.let { sb.append("  fps: $it\n") }
                q["vp8-batch"]?.toIntOrNull()?.let { sb.append("  batch_size: $it\n") }
            }
        }
        sb.append("socks:\n  host: \"127.0.0.1\"\n  port: $PORT\n")
        return sb.toString()
    }

    @Throws(IOException::class, InterruptedException::class)
    fun start(ctx: Context, p: ServerProfile) {
        // Only one child runs at a time, so any earlier process is ended first.
        stop()
        val bin = binary(ctx)
        // check throws IllegalStateException when the binary is absent from nativeLibraryDir.
        check(bin.exists()) { "olcRTC не поддерживается на этом процессоре" }
        // The config holds the crypto key and exists only until the readiness wait ends, when
        // finally deletes it. The binary therefore has to read it at startup.
        val cfg = File(ctx.filesDir, "olcrtc.yaml").apply { writeText(yaml(p)) }
        synchronized(output) { output.clear() }

        // stderr is merged into stdout, so one reader thread sees all of the output.
        val process = ProcessBuilder(bin.absolutePath, cfg.absolutePath)
            .directory(ctx.filesDir)
            .redirectErrorStream(true)
            .start()
        proc = process

        // Daemon reader that trims the buffer to 40 lines and copies each line to XrayLog.file
        // unless the log level is none. Read errors are swallowed by runCatching.
        Thread {
            runCatching {
                process.inputStream.bufferedReader().forEachLine { line ->
                    synchronized(output) {
                        output.addLast(line)
                        while (output.size > 40) output.removeFirst()
                    }
                    if (Prefs.logLevel != "none") runCatching { XrayLog.file.appendText("[olcrtc] $line\n") }
                }
            }
        }.apply { isDaemon = true }.start()

        // ждём, пока поднимется локальный socks; конфиг удаляется в любом случае
        try {
            val deadline = System.currentTimeMillis() + READY_TIMEOUT_MS
            while (System.currentTimeMillis() < deadline) {
                // If the child has exited, this fails at once with its last output instead of
                // waiting for the full timeout.
                if (!process.isAlive) error("olcRTC остановился: ${lastLines()}")
                // The return still runs the finally block, so the config is removed on success
                // too.
                if (portOpen()) return
                Thread.sleep(300)
            }
            // On timeout the child is stopped before the throw. The message reports the limit in
            // seconds, here 25.
            stop()
            error("olcRTC не подключился за ${READY_TIMEOUT_MS / 1000} с. ${lastLines()}")
        } finally {
            cfg.delete()
        }
    }

    /**
     * False when nothing was started, after stop, or once the child has exited.
     */
    fun isRunning() = proc?.isAlive == true

    fun stop() {
        // proc is cleared before the kill, so repeated calls return early. A child that outlives
        // destroy by 2 seconds is killed forcibly, and any errors are swallowed.
        val p = proc ?: return
        proc = null
        runCatching {
            p.destroy()
            if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly()
        }
    }

    private fun portOpen(): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", PORT), 300) }
    }.isSuccess

    private fun lastLines(): String = synchronized(output) {
        // Joins the last 4 lines with " | " for use in error messages.
        output.takeLast(4).joinToString(" | ").ifBlank { "нет вывода" }
    }
}
