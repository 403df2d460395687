package com.valvidex.vpn.data

import android.util.Base64
import com.valvidex.vpn.core.LinkParser
import com.valvidex.vpn.net.Http
import com.valvidex.vpn.net.SubClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONObject
import java.net.URLDecoder

/**
 * Source of truth for servers and subscriptions.
 *
 * Persistence is two JSON blobs in Prefs, one for servers and one for subscriptions.
 */
object Repo {

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    val servers = MutableStateFlow<List<ServerProfile>>(emptyList())
    val subs = MutableStateFlow<List<Subscription>>(emptyList())
    val selectedId = MutableStateFlow("")

    fun load() {
        servers.value = runCatching {
            json.decodeFromString(ListSerializer(ServerProfile.serializer()), Prefs.serversJson)
        }.getOrDefault(emptyList())
        subs.value = runCatching {
            json.decodeFromString(ListSerializer(Subscription.serializer()), Prefs.subsJson)
        }.getOrDefault(emptyList())
        selectedId.value = Prefs.selectedServer
    }

    @Synchronized
    private fun saveServers(list: List<ServerProfile>) {
        servers.value = list
        Prefs.serversJson = json.encodeToString(ListSerializer(ServerProfile.serializer()), list)
        // Keep the selection valid after deletions.
        if (list.none { it.id == selectedId.value }) {
            select(list.firstOrNull()?.id ?: "")
        }
    }

    @Synchronized
    private fun saveSubs(list: List<Subscription>) {
        subs.value = list
        Prefs.subsJson = json.encodeToString(ListSerializer(Subscription.serializer()), list)
    }

    fun selected(): ServerProfile? = servers.value.find { it.id == selectedId.value }

    fun select(id: String) {
        selectedId.value = id
        Prefs.selectedServer = id
    }

    /** Adds servers without duplicating an already-present share link. Returns how many were new. */
    @Synchronized
    fun add(list: List<ServerProfile>): Int {
        if (list.isEmpty()) return 0
        val current = servers.value
        val fresh = list.filter { p -> current.none { it.link == p.link && it.subId == p.subId } }
        saveServers(current + fresh)
        // Auto-select only when nothing is chosen yet.
        if (selectedId.value.isEmpty()) select(fresh.firstOrNull()?.id ?: "")
        return fresh.size
    }

    @Synchronized
    fun delete(id: String) = saveServers(servers.value.filterNot { it.id == id })

    @Synchronized
    fun rename(id: String, name: String) =
        saveServers(servers.value.map { if (it.id == id) it.copy(name = name) else it })

    // Updates the list atomically and persists it without touching the selection.
    @Synchronized
    fun setPing(id: String, ping: Int) {
        servers.update { list -> list.map { if (it.id == id) it.copy(ping = ping) else it } }
        Prefs.serversJson = json.encodeToString(ListSerializer(ServerProfile.serializer()), servers.value)
    }

    /** Sorts within subscription groups; untested servers go last. */
    @Synchronized
    fun sortByPing() = saveServers(
        servers.value.sortedWith(compareBy({ it.subId }, { if (it.ping >= 0) it.ping else Int.MAX_VALUE })),
    )

    /** Imports a share link, subscription link or glory:// wrapper. Subscription links are fetched over the network. */
    suspend fun importLink(link: String): LinkImport {
        val direct = link.trim()
        val (target, title) = if (direct.startsWith("glory://", ignoreCase = true)) {
            parseDeepLink(direct) ?: throw IllegalStateException("В ссылке нет подписки:\n${direct.take(120)}")
        } else {
            direct to ""
        }
        val isSub = target.startsWith("http://", ignoreCase = true) ||
            target.startsWith("https://", ignoreCase = true)
        if (!isSub) {
            val parsed = LinkParser.parseMany(target)
            if (parsed.isEmpty()) throw IllegalStateException(
                "В ссылке нет подписки или ключа:\n${direct.take(120)}",
            )
            return LinkImport(add(parsed), null, false)
        }
        // A wrapped title also names the subscription.
        val url = target.substringBefore(' ')
        val already = subs.value.any { it.url == url }
        val n = addSubscription(url, title).getOrThrow()
        return LinkImport(n, url, already)
    }

    /** One string, any of: share link, subscription link, or glory:// wrapper. */
    suspend fun importText(text: String): Int {
        val t = text.trim()
        if (t.startsWith("glory://", true)) return importLink(t).servers
        if (t.startsWith("http://", true) || t.startsWith("https://", true)) {
            return addSubscription(t.substringBefore(' ')).getOrThrow()
        }
        return add(LinkParser.parseMany(t))
    }

    /** Handles glory://install-config?url=…, glory://ROUTE/LINK, and bare glory://LINK. */
    fun parseDeepLink(link: String): Pair<String, String>? {
        val s = link.trim()
        var body = s.substringAfter("://")
        val qIndex = body.indexOf('?')
        val queryParams = if (qIndex >= 0 && !body.substring(0, qIndex).contains("://")) {
            body.substring(qIndex + 1).split('&').mapNotNull { part ->
                val key = part.substringBefore('=', "")
                if (key.isEmpty()) null else key.lowercase() to URLDecoder.decode(part.substringAfter('='), "UTF-8")
            }.toMap()
        } else emptyMap()
        val url = queryParams["url"] ?: queryParams["config"] ?: queryParams["sub"] ?: run {
            // The query belongs to the wrapper, not to the link.
            if (queryParams.isNotEmpty()) body = body.substring(0, qIndex)
            // Only strip the known install route in front of the link.
            for (r in listOf("add/", "import/", "install-config/", "install/", "subscription/", "sub/", "config/")) {
                if (body.startsWith(r, ignoreCase = true)) {
                    body = body.substring(r.length)
                    break
                }
            }
            body
        }
        var name = queryParams["name"] ?: queryParams["remarks"] ?: ""
        val value = url.trim()
        // Percent-encoded and base64-encoded links both occur.
        var decoded = if (value.contains("%3A%2F%2F", ignoreCase = true) && "://" !in value) {
            URLDecoder.decode(value, "UTF-8")
        } else value
        if ("://" !in decoded) {
            val fromBase64 = runCatching {
                String(
                    Base64.decode(decoded.replace('-', '+').replace('_', '/'), Base64.DEFAULT),
                    Charsets.UTF_8,
                ).trim()
            }.getOrNull()
            if (fromBase64 != null && "://" in fromBase64) decoded = fromBase64
        }
        // A name after `#` in the link only counts when nothing was given explicitly.
        if (name.isEmpty() &&
            (decoded.startsWith("http://", true) || decoded.startsWith("https://", true)) &&
            '#' in decoded
        ) {
            name = URLDecoder.decode(decoded.substringAfter('#'), "UTF-8")
            decoded = decoded.substringBefore('#')
        }
        return if ("://" in decoded) decoded to name else null
    }

    /**
     * Adds a subscription by URL. If the URL is already subscribed this refreshes it instead.
     */
    suspend fun addSubscription(url: String, name: String = ""): Result<Int> {
        val existing = subs.value.find { it.url == url }
        if (existing != null) return updateSubscription(existing)
        val sub = Subscription(name = name.ifBlank { "" }, url = url)
        saveSubs(subs.value + sub)
        return updateSubscription(sub)
    }

    /** Fetches and parses one subscription. Its servers are replaced, not appended. */
    suspend fun updateSubscription(sub: Subscription): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val r = Http.request(sub.url, headers = SubClient.headers(), timeoutMs = 15_000)
            if (r.code !in 200..299) {
                throw IllegalStateException("Панель ответила ${r.code}: ${serverMessage(r.body)}")
            }
            val parsed = LinkParser.parseMany(r.body, sub.id)
            if (parsed.isEmpty()) {
                // Say what actually came back.
                throw IllegalStateException("В подписке нет серверов. Ответ панели: ${serverMessage(r.body)}")
            }
            val info = parseUserInfo(r.headers["subscription-userinfo"] ?: "")
            val title = r.headers["profile-title"]?.let { decodeTitle(it) }
            saveSubs(
                subs.value.map { if (it.id == sub.id) sub.copy(
                    name = title?.takeIf(String::isNotBlank) ?: sub.name,
                    upload = info["upload"] ?: 0,
                    download = info["download"] ?: 0,
                    total = info["total"] ?: 0,
                    expire = info["expire"] ?: 0,
                    updatedAt = System.currentTimeMillis(),
                    supportUrl = r.headers["support-url"] ?: "",
                    announce = r.headers["announce"]?.let { a -> decodeTitle(a) } ?: "",
                ) else it },
            )
            val extras = olcExtras(r.headers[""], info, sub.id)
            replaceGroup(sub.id, parsed + extras)
            parsed.size + extras.size
        }
    }

    /** An expired or exhausted subscription yields no extra keys. */
    private fun olcExtras(value: String?, info: Map<String, Long>, subId: String): List<ServerProfile> {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return emptyList()
        val expire = info["expire"] ?: 0
        val total = info["total"] ?: 0
        if (expire > 0 && expire * 1000L < System.currentTimeMillis()) return emptyList()
        if (total > 0 && (info["upload"] ?: 0) + (info["download"] ?: 0) >= total) return emptyList()
        val body = when {
            raw.startsWith("http://", true) || raw.startsWith("https://", true) ->
                // Shorter timeout than the subscription fetch itself.
                runCatching { Http.request(raw, timeoutMs = 10_000) }.getOrNull()
                    ?.takeIf { it.code in 200..299 }?.body.orEmpty()
            else -> runCatching {
                String(
                    Base64.decode(
                        raw.removePrefix("base64:").replace('-', '+').replace('_', '/'),
                        Base64.DEFAULT,
                    ),
                    Charsets.UTF_8,
                )
            }.getOrDefault(raw)
        }
        return LinkParser.parseMany(body, subId).filter { it.protocol == "olcrtc" }
    }

    /** Refreshes every subscription. One failure must not stop the rest. */
    suspend fun updateAllSubs(): Int {
        var added = 0
        // The admin group has no URL; it is refreshed by applyAdminServers, not here.
        for (s in subs.value.filter { it.id != ADMIN_SUB_ID }) updateSubscription(s).getOrNull()?.let { added += it }
        return added
    }

    @Synchronized
    fun deleteSubscription(id: String) {
        saveSubs(subs.value.filterNot { it.id == id })
        saveServers(servers.value.filterNot { it.subId == id })
    }

    /** Replaces servers of one subscription group, preserving the selection if it still exists. */
    @Synchronized
    private fun replaceGroup(subId: String, fresh: List<ServerProfile>) {
        val prevSel = selected()
        saveServers(servers.value.filterNot { it.subId == subId } + fresh)
        if (prevSel != null && prevSel.subId == subId) {
            fresh.find { it.link == prevSel.link }?.let { select(it.id) } ?: select(fresh.first().id)
        }
    }

    /**
     * Applies the servers issued by the panel. Off or empty removes the admin group.
     */
    suspend fun applyAdminServers(title: String, links: String, enabled: Boolean) {
        if (!enabled || links.isBlank()) {
            deleteSubscription(ADMIN_SUB_ID)
            return
        }
        val parsed = mutableListOf<ServerProfile>()
        for (raw in links.lines().map(String::trim).filter(String::isNotEmpty)) {
            if (raw.startsWith("http://") || raw.startsWith("https://")) {
                // A URL line is fetched as a subscription.
                val r = runCatching {
                    Http.request(
                        raw, headers = SubClient.headers(), timeoutMs = 15_000,
                    )
                }.getOrNull()
                if (r != null && r.code in 200..299) {
                    parsed += LinkParser.parseMany(r.body, ADMIN_SUB_ID)
                }
            } else {
                LinkParser.parse(raw)?.let { parsed += it.copy(subId = ADMIN_SUB_ID) }
            }
        }
        if (parsed.isEmpty()) return
        val now = System.currentTimeMillis()
        val sub = Subscription(
            id = ADMIN_SUB_ID,
            name = title.ifBlank { "Glory" },
            url = "",
            updatedAt = now,
        )
        saveSubs(listOf(sub) + subs.value.filterNot { it.id == ADMIN_SUB_ID })
        replaceGroup(ADMIN_SUB_ID, parsed)
    }

    /** Import result: how many servers landed, which subscription URL it pointed at, and whether it existed. */
    data class LinkImport(val servers: Int, val subUrl: String?, val existed: Boolean)

    private fun parseUserInfo(h: String): Map<String, Long> = h.split(';')
        .mapNotNull { part ->
            val k = part.substringBefore('=').trim()
            val v = part.substringAfter('=', "").trim().toDoubleOrNull()?.toLong()
            if (k.isNotEmpty() && v != null) k to v else null
        }
        .toMap()

    // Panels may answer with a JSON error body; surface its message.
    private fun serverMessage(body: String): String {
        val raw = body.trim()
        val text = runCatching {
            val obj = JSONObject(raw)
            listOf("message", "error", "detail").firstNotNullOfOrNull { k -> obj.optString(k).takeIf(String::isNotBlank) }
        }.getOrNull()
            ?: LinkParser.decodeBase64(raw)?.takeIf { s -> s.all { !it.isISOControl() || it == '\n' } }
            ?: raw
        return text.ifBlank { "пустой ответ" }.take(200)
    }

    // Titles may be plain text or `base64:<text>`.
    private fun decodeTitle(name: String): String = when {
        name.startsWith("base64:") -> LinkParser.decodeBase64(name.removePrefix("base64:")) ?: name
        else -> name
    }
}
