// Stand-in for `libv2ray`, the gomobile binding of the Xray core (a Go library shipped as an AAR that no
// registry serves). It holds only the members the app calls. No proxy engine is rebuilt: it parses the
// config it is given (bad JSON throws, as the core reports errors), serves the config's SOCKS5 inbounds and
// relays CONNECT requests straight to their targets, counting the bytes for the first outbound (where the
// core sends unmatched traffic) when the config enables outbound stats. Delay tests time a TCP connect to
// the first outbound's server. The TUN descriptor is accepted but not read. Where the config's `log` names
// an `error` file, it appends its own events there (start, stop, relayed and failed connections), one a line.
package libv2ray

import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONObject

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(code: Long, message: String): Long
}

object Libv2ray {
    /** Checks that the folder with the geo files exists; the key is only carried by the real core. */
    fun initCoreEnv(envPath: String, key: String) {
        check(File(envPath).isDirectory) { "core env folder not found: $envPath" }
    }

    fun checkVersionX(): String = "libv2ray stand-in (no Xray core)"

    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)

    /** Milliseconds of a TCP connect to the first outbound's server of [config]; [url] is not fetched. */
    fun measureOutboundDelay(config: String, url: String): Long = tcpDelay(JSONObject(config))

    internal fun tcpDelay(cfg: JSONObject): Long {
        val out = cfg.getJSONArray("outbounds").getJSONObject(0)
        val settings = out.optJSONObject("settings") ?: JSONObject()
        val server = settings.optJSONArray("vnext")?.optJSONObject(0)
            ?: settings.optJSONArray("servers")?.optJSONObject(0) ?: settings
        val address = server.optString("address")
        val port = server.optInt("port")
        if (address.isBlank() || port <= 0) throw IOException("outbound '${out.optString("tag")}' has no server")
        val t0 = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(address, port), 5_000) }
        return ((System.nanoTime() - t0) / 1_000_000).coerceAtLeast(1)
    }
}

class CoreController internal constructor(private val handler: CoreCallbackHandler) {
    @Volatile
    var isRunning = false
        private set
    private var config: JSONObject? = null
    private var countedTag = ""
    private var countUp = false
    private var countDown = false
    private val uplink = AtomicLong()
    private val downlink = AtomicLong()
    private val open: MutableSet<Closeable> = ConcurrentHashMap.newKeySet()
    // A closed ServerSocket keeps its port until the thread blocked in accept() has left it.
    private val acceptors = mutableListOf<Thread>()
    // The config's log: the file and the most detailed level written (index in LEVELS; -1: nothing).
    private var logFile: File? = null
    private var logRank = -1

    fun startLoop(config: String, tunFd: Int) {
        val cfg = JSONObject(config)
        if (isRunning) throw IllegalStateException("core is already running")
        val first = cfg.optJSONArray("outbounds")?.optJSONObject(0)
        val system = cfg.optJSONObject("policy")?.optJSONObject("system")
        countedTag = first?.optString("tag").orEmpty()
        countUp = cfg.has("stats") && system?.optBoolean("statsOutboundUplink") == true
        countDown = cfg.has("stats") && system?.optBoolean("statsOutboundDownlink") == true
        uplink.set(0); downlink.set(0)
        val log = cfg.optJSONObject("log")
        logFile = log?.optString("error")?.takeIf { it.isNotBlank() }?.let { File(it) }
        logRank = LEVELS.indexOf(log?.optString("loglevel", "warning"))
        val inbounds = cfg.optJSONArray("inbounds")
        val listening = mutableListOf<String>()
        try {
            for (i in 0 until (inbounds?.length() ?: 0)) {
                val inbound = inbounds!!.getJSONObject(i)
                if (inbound.optString("protocol") != "socks") continue
                val server = ServerSocket().apply { reuseAddress = true }
                open.add(server)
                val address = InetSocketAddress(InetAddress.getByName(inbound.optString("listen", "0.0.0.0")), inbound.getInt("port"))
                listening += "socks ${address.hostString}:${address.port}"
                server.bind(address)
                acceptors += thread(isDaemon = true, name = "socks-${server.localPort}") {
                    while (!server.isClosed) {
                        val client = runCatching { server.accept() }.getOrNull() ?: break
                        thread(isDaemon = true) { serve(client) }
                    }
                }
            }
        } catch (e: Exception) {
            closeAll()
            log("error", "core failed to start" + (listening.lastOrNull()?.let { " listening on $it" } ?: "") + ": ${e.message}")
            throw e
        }
        this.config = cfg
        isRunning = true
        log("info", "core started, listening on " + listening.ifEmpty { listOf("nothing") }.joinToString())
        handler.startup()
        handler.onEmitStatus(0, "stand-in core started, tun fd $tunFd")
    }

    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        closeAll()
        acceptors.forEach { it.join(1_000) }
        acceptors.clear()
        log("info", "core stopped")
        handler.shutdown()
    }

    /** Bytes since the previous call for outbound [tag], [direct] = "uplink" or "downlink"; resets the counter. */
    fun queryStats(tag: String, direct: String): Long = when {
        tag != countedTag -> 0
        direct == "uplink" -> uplink.getAndSet(0)
        direct == "downlink" -> downlink.getAndSet(0)
        else -> 0
    }

    fun measureDelay(url: String): Long = Libv2ray.tcpDelay(config ?: throw IllegalStateException("core is not running"))

    private fun closeAll() {
        open.toList().forEach { runCatching { it.close() } }
        open.clear()
    }

    /** SOCKS5 without authentication, CONNECT only. */
    private fun serve(client: Socket) {
        open.add(client)
        var target: Socket? = null
        try {
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            if (input.readUnsignedByte() != 5) return
            input.readFully(ByteArray(input.readUnsignedByte()))
            output.write(byteArrayOf(5, 0))
            val head = ByteArray(4).also { input.readFully(it) }
            val host = when (head[3].toInt()) {
                1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
                3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
                4 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
                else -> return
            }
            val port = input.readUnsignedShort()
            if (head[1].toInt() != 1) { output.write(reply(7)); return }
            val remote = Socket().also { target = it; open.add(it) }
            try {
                remote.connect(InetSocketAddress(host, port), 10_000)
            } catch (e: IOException) {
                log("warning", "failed to connect to tcp:$host:$port: ${e.message}")
                output.write(reply(5)); return
            }
            log("info", "${client.inetAddress.hostAddress}:${client.port} accepted tcp:$host:$port, relayed directly")
            output.write(reply(0))
            val back = thread(isDaemon = true) {
                pump(remote.getInputStream(), output, downlink, countDown)
                runCatching { client.shutdownOutput() }
            }
            pump(input, remote.getOutputStream(), uplink, countUp)
            runCatching { remote.shutdownOutput() }
            back.join()
        } catch (e: IOException) {
        } finally {
            listOfNotNull(client, target).forEach { runCatching { it.close() }; open.remove(it) }
        }
    }

    private fun log(level: String, message: String) {
        val file = logFile ?: return
        if (LEVELS.indexOf(level) > logRank) return
        val line = "${LocalDateTime.now().format(TIME)} [${level.replaceFirstChar { it.uppercase() }}] $message\n"
        synchronized(LEVELS) { runCatching { file.appendText(line) } }
    }

    private fun reply(code: Int) = byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0)

    private fun pump(from: InputStream, to: OutputStream, counter: AtomicLong, count: Boolean) {
        val buf = ByteArray(16 * 1024)
        runCatching {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                to.flush()
                if (count) counter.addAndGet(n.toLong())
            }
        }
    }

    private companion object {
        // Log levels, least detailed first: a level writes its own lines and those before it.
        val LEVELS = listOf("error", "warning", "info", "debug")
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")
    }
}
