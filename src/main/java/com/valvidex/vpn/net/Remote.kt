/*
 * Reports this device to a backend and turns the backend's JSON reply into observable app state.
 * heartbeat posts device and VPN details to /api/hello, and on HTTP 200 passes the parsed body to
 * apply, which fills the StateFlows below and some Prefs values. Each config section is applied
 * only when its key is present; otherwise the flow keeps its previous value. The server list and
 * admin pushes are also gated by a version and an id kept in Prefs, so a repeated reply does not
 * reapply them. event posts a single typed event separately and does not touch any of these flows.
 */
package com.valvidex.vpn.net

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.valvidex.vpn.GloryApp
import com.valvidex.vpn.R
import com.valvidex.vpn.core.VpnController
import com.valvidex.vpn.core.VpnState
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.ui.MainActivity
import com.valvidex.vpn.widget.GloryWidgets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object Remote {
    val reachable = MutableStateFlow<Boolean?>(null)   // null — ещё не проверяли
    /**
     * -1 means no count has been received yet; apply also falls back to -1 when the reply omits
     * the field.
     */
    val online = MutableStateFlow(-1)
    val vpnOnline = MutableStateFlow(-1)
    /**
     * Starts from the cached preference so the first screen matches the last known setting before
     * any reply arrives.
     */
    val showOnline = MutableStateFlow(Prefs.showOnlineCached)
    val banner = MutableStateFlow<Banner?>(null)
    val announcement = MutableStateFlow<Announcement?>(null)
    val maintenance = MutableStateFlow<String?>(null)
    val update = MutableStateFlow<UpdateInfo?>(null)
    val supportUrl = MutableStateFlow("")
    val channelUrl = MutableStateFlow("")
    val banned = MutableStateFlow(false)
    val reminders = MutableStateFlow(Reminders())

    // Две coroutine могут одновременно увидеть новую версию серверов до того,
    // как записан Prefs.adminServersVersion. Мьютекс делает проверку-и-запись одним
    // атомарным шагом.
    private val serversMutex = Mutex()

    /**
     * Blanks are trimmed and trailing slashes are dropped, so a stored value of " abc/ " gives
     * "abc", and base + "/api/hello" never contains a double slash.
     */
    internal val base: String get() = Prefs.serverUrl.trim().trimEnd('/')

    /** Регистрация + получение конфига. */
    suspend fun heartbeat(ctx: Context, foreground: Boolean): Unit = withContext(Dispatchers.IO) {
        // Any failure, whether a network error, a non-200 code or malformed JSON, is caught below
        // and only flips reachable to false; other flows keep their last values.
        try {
            val body = JSONObject()
                .put("device_id", Prefs.deviceId)
                .put("model", Build.MANUFACTURER + " " + Build.MODEL)
                .put("android", Build.VERSION.RELEASE)
                .put("app_version", "1.7.3")
                .put("connected", VpnController.state.value == VpnState.CONNECTED)
                .put("server", if (VpnController.state.value == VpnState.CONNECTED) VpnController.serverName.value else "")
                .put("theme", Prefs.themeId)
                .put("foreground", foreground)
                .put("hwid", Prefs.hwid)
            val res = Http.request(
                base + "/api/hello",
                "POST", body.toString(), timeoutMs = 8000
            )
            // Turning a non-200 code into an exception routes it into the same catch branch as
            // network errors.
            if (res.code != 200) throw IllegalStateException("HTTP ${res.code}")
            apply(ctx, JSONObject(res.body))
            // Set only after apply returns, so a reply whose parsing throws counts as unreachable.
            reachable.value = true
            GloryWidgets.refresh(ctx)
        } catch (e: Exception) {
            reachable.value = false
        }
    }

    /** Быстрое событие — выполняется на IO, не блокируем UI. */
    suspend fun event(type: String): Result<HttpResult> = withContext(Dispatchers.IO) {
        // Exceptions are captured into the Result rather than thrown, so callers decide how to
        // handle a failed event.
        runCatching {
            Http.request(
                base + "/api/event", "POST",
                JSONObject().put("type", type).toString(), timeoutMs = 5000
            )
        }
    }

    /**
     * Counts and the ban flag are read from the top level of every reply, even when no config
     * object is present.
     */
    internal suspend fun apply(ctx: Context, j: JSONObject) {
        online.value = j.optInt("online", -1)
        vpnOnline.value = j.optInt("vpn_online", -1)
        banned.value = j.optBoolean("banned", false)

        // Without a config object, banner, announcement, update and the other settings keep their
        // previous values.
        val cfg = j.optJSONObject("config") ?: return

        // A present but disabled banner clears the flow to null. Blank button text and colour fall
        // back to defaults, and closable defaults to true.
        cfg.optJSONObject("banner")?.let { b ->
            banner.value = if (b.optBoolean("enabled")) Banner(
                rev = b.optInt("rev"), title = b.optString("title"),
                text = b.optString("text"), imageUrl = b.optString("image_url"),
                buttonText = b.optString("button_text").ifBlank { "Открыть" },
                url = b.optString("url"), color = b.optString("color").ifBlank { "#2AABEE" },
                closable = b.optBoolean("closable", true)
            ) else null
        }

        // Disabled, or enabled with blank text, both hide the announcement. The level defaults to
        // "info".
        cfg.optJSONObject("announcement")?.let { a ->
            announcement.value =
                if (a.optBoolean("enabled") && a.optString("text").isNotBlank())
                    Announcement(
                        a.optInt("rev"), a.optString("title"),
                        a.optString("text"), a.optString("level", "info")
                    ) else null
        }

        cfg.optJSONObject("reminders")?.let { r ->
            val d = Reminders()
            // Each blank string field falls back to the matching field of a default Reminders; url
            // has no fallback.
            reminders.value = Reminders(
                enabled = r.optBoolean("enabled", true),
                daysTitle = r.optString("days_title").ifBlank { d.daysTitle },
                daysText = r.optString("days_text").ifBlank { d.daysText },
                hoursTitle = r.optString("hours_title").ifBlank { d.hoursTitle },
                hoursText = r.optString("hours_text").ifBlank { d.hoursText },
                buttonText = r.optString("button_text").ifBlank { d.buttonText },
                url = r.optString("url")
            )
        }

        // Enabled maintenance publishes its text, which may itself be empty; disabled clears it to
        // null.
        cfg.optJSONObject("maintenance")?.let { m ->
            maintenance.value = if (m.optBoolean("enabled")) m.optString("text") else null
        }

        cfg.optJSONObject("update")?.let { u ->
            val vc = u.optInt("version_code")
            update.value =
                if (vc > 22 && u.optString("url").isNotBlank())
                    UpdateInfo(
                        vc, u.optString("version_name"), u.optString("url"),
                        u.optString("text"), u.optBoolean("force")
                    ) else null
        }

        cfg.optJSONObject("settings")?.let { s ->
            showOnline.value = s.optBoolean("show_online", true)
            // Persisted so the initial value of showOnline survives a restart.
            Prefs.showOnlineCached = showOnline.value
            supportUrl.value = s.optString("support_url")
            channelUrl.value = s.optString("channel_url")
        }

        // Управляемые админкой серверы. Берём только при смене версии.
        cfg.optJSONObject("servers")?.let { sv ->
            val rev = sv.optInt("version")
            // This unlocked pre-check skips taking the mutex in the common case where the version
            // is unchanged.
            if (rev != Prefs.adminServersVersion) {
                serversMutex.withLock {
                    // перечитываем внутри лока — другая coroutine могла успеть за нас
                    if (rev != Prefs.adminServersVersion) {
                        Repo.applyAdminServers(
                            title = sv.optString("title"),
                            links = sv.optString("links"),
                            enabled = sv.optBoolean("enabled")
                        )
                        Prefs.adminServersVersion = rev
                    }
                }
            }
        }

        // Пуш от админа — показываем только новый id; самый первый лишь запоминаем
        cfg.optJSONObject("push")?.let { p ->
            val id = p.optLong("id")
            // Example: when lastPushId is 0, id 5 is only stored; a later id 6 is shown. Ids of 0
            // or below, or a repeat of the stored id, are ignored.
            if (id > 0 && id != Prefs.lastPushId) {
                val first = Prefs.lastPushId == 0L
                Prefs.lastPushId = id
                if (!first && p.optString("text").isNotBlank())
                    showPush(ctx, p.optString("title"), p.optString("text"))
            }
        }
    }

    private fun showPush(ctx: Context, title: String, text: String) {
        // On Android 13 and later, without the notification permission the push is silently
        // dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) return
        // Request code 2 with an IMMUTABLE flag; tapping the notification opens MainActivity.
        val pi = PendingIntent.getActivity(
            ctx, 2, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(ctx, GloryApp.CHANNEL_NEWS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title.ifBlank { "Glory" })
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true).setContentIntent(pi).build()
        // The notification id comes from the current time truncated to Int, so successive pushes
        // do not replace each other.
        ctx.getSystemService(NotificationManager::class.java)
            ?.notify(System.currentTimeMillis().toInt(), n)
    }
}
