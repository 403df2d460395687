// Stand-in for the servers the app talks to over the network, all on this machine:
// - the app server (Prefs.serverUrl): POST /api/hello (heartbeat: counters, ban, remote config)
//   and POST /api/event (events);
// - VPN subscription panels: GET /sub/NAME (a share-link list with subscription headers);
// - the IP lookup service that StatsScreen.checkIp asks: GET /json/.
// Data folder: config.json (the "config" object of /api/hello), banned.txt (banned device ids,
// one a line), sub/NAME (a subscription body) with sub/NAME.headers ("name: value" lines),
// ip.txt (lines "ADDRESS|country|city|isp" for the IP lookup). config.json and banned.txt are read
// again at a hello whenever they changed on disk; a device's first hello prints its id.
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class Servers private constructor(private val dataDir: File) {
    private val listeners = mutableListOf<HttpServer>()

    /** Base URL of the app server and the panels, e.g. http://127.0.0.1:PORT. */
    lateinit var url: String
        private set

    /** The "config" object sent with every /api/hello answer (JSON text; blank: none); kept until config.json changes. */
    @Volatile var config: String = ""

    /** Device ids answered with "banned": true; kept until banned.txt changes. */
    @Volatile var banned: Set<String> = emptySet()

    // Data file name -> (last modified, length) when it was last read; null: no such file.
    private val stamps = HashMap<String, Pair<Long, Long>?>()

    init { reload() }

    /** Event types received by /api/event, in order. */
    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Request headers (lower-case names) of each /sub/ request, in order. */
    val panelRequests: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())

    // device id -> (last time seen, connected in its last heartbeat)
    private val seen = ConcurrentHashMap<String, Pair<Long, Boolean>>()

    /** Also serves on ADDRESS:PORT (the IP lookup's host name is mapped to ADDRESS by a hosts file). */
    fun listen(address: String, port: Int = 80): InetSocketAddress {
        val server = HttpServer.create(InetSocketAddress(address, port), 0)
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "servers-stand-in").apply { isDaemon = true } }
        server.start()
        synchronized(listeners) { listeners += server }
        return server.address
    }

    fun stop() = synchronized(listeners) { listeners.forEach { it.stop(0) }; listeners.clear() }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            ex.requestMethod == "POST" && path == "/api/hello" -> reply(ex, 200, hello(body))
            ex.requestMethod == "POST" && path == "/api/event" -> {
                events += field(body, "type").orEmpty()
                reply(ex, 200, "{\"ok\":true}")
            }
            ex.requestMethod == "GET" && path.startsWith("/sub/") -> panel(ex, path.removePrefix("/sub/"))
            ex.requestMethod == "GET" && path == "/json/" -> reply(ex, 200, lookup(ex.remoteAddress.address.hostAddress))
            else -> reply(ex, 404, "{\"error\":\"not found\"}")
        }
    }

    private fun hello(body: String): String {
        val now = System.currentTimeMillis()
        val id = field(body, "device_id").orEmpty()
        if (id.isNotEmpty() && seen.put(id, now to Regex("\"connected\"\\s*:\\s*true").containsMatchIn(body)) == null) {
            println("app server: hello from device $id")
        }
        reload()
        val recent = seen.values.filter { now - it.first <= ONLINE_WINDOW_MS }
        val cfg = config.trim()
        return "{\"online\":${recent.size},\"vpn_online\":${recent.count { it.second }}," +
            "\"banned\":${id in banned}" + (if (cfg.isNotEmpty()) ",\"config\":$cfg}" else "}")
    }

    // Reads config.json and banned.txt again where they changed since they were last read.
    private fun reload() = synchronized(stamps) {
        changed("config.json")?.let { config = it }
        changed("banned.txt")?.let { text -> banned = text.lines().map { it.trim() }.filter { it.isNotEmpty() }.toSet() }
    }

    // The text of data file NAME if it changed since the last look (empty where it is gone), else null.
    private fun changed(name: String): String? {
        val file = File(dataDir, name)
        val stamp = if (file.isFile) file.lastModified() to file.length() else null
        if (stamps[name] == stamp) return null
        stamps[name] = stamp
        return if (stamp == null) "" else file.readText()
    }

    private fun panel(ex: HttpExchange, name: String) {
        panelRequests += ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.firstOrNull().orEmpty() }
        val file = File(File(dataDir, "sub"), name)
        if (name.isEmpty() || name.contains("..") || !file.isFile) return reply(ex, 404, "{\"message\":\"Подписка не найдена\"}")
        File(file.path + ".headers").takeIf { it.isFile }?.readLines()?.filter { ':' in it }?.forEach {
            ex.responseHeaders.add(it.substringBefore(':').trim(), it.substringAfter(':').trim())
        }
        reply(ex, 200, file.readText(), "text/plain; charset=utf-8")
    }

    private fun lookup(address: String): String {
        val known = File(dataDir, "ip.txt").takeIf { it.isFile }?.readLines()
            ?.map { it.split('|') }?.firstOrNull { it.size >= 4 && it[0].trim() == address }
        val sb = StringBuilder("{\"status\":\"success\",\"query\":${quote(address)}")
        if (known != null) sb.append(",\"country\":${quote(known[1].trim())},\"city\":${quote(known[2].trim())},\"isp\":${quote(known[3].trim())}")
        return sb.append('}').toString()
    }

    private fun reply(ex: HttpExchange, code: Int, text: String, type: String = "application/json; charset=utf-8") {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Devices whose last heartbeat is this recent count as online. */
        const val ONLINE_WINDOW_MS = 5 * 60_000L

        /** Starts on PORT (0: a free one) of 127.0.0.1, serving the data of DATA_DIR. */
        fun start(dataDir: File, port: Int = 0): Servers = Servers(dataDir).apply {
            url = "http://127.0.0.1:" + listen("127.0.0.1", port).port
        }

        // A top-level string field of a flat JSON body ("key": "value"), unescaped.
        private fun field(body: String, key: String): String? =
            Regex("\"" + Regex.escape(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(body)?.groupValues?.get(1)
                ?.replace(Regex("\\\\(.)")) { it.groupValues[1] }

        private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

        /** Arguments: DATA_DIR [PORT [LOOKUP_ADDRESS]]; prints the base URL and runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val servers = start(File(args[0]), args.getOrNull(1)?.toInt() ?: 0)
            args.getOrNull(2)?.let { servers.listen(it) }
            println(servers.url)
        }
    }
}
