/*
 * Stores the app's settings in a private SharedPreferences file and mirrors the appearance
 * settings into Compose state objects that the UI reads directly. init must run before any other
 * member, because every accessor goes through the lateinit sp and hwid also needs app. init loads
 * the states, runs a one-time style migration, resets unknown backgrounds and then checks whether
 * the last visual change crashed. Theme, style, background and font setters call markVisualPending
 * before changing anything. confirmVisual clears that mark, and recoverAfterCrash checks it on the
 * next start. Other settings are read from and written to storage on every access.
 */
package com.valvidex.vpn.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import java.util.UUID

/** Новые фоновые темы. */
val NEW_BACKGROUNDS = setOf(
    "mesh", "lava", "synth", "matrix",
    "northern", "galaxy", "snow", "fireflies", "silk", "bokeh",
    "waves", "rain", "warp", "orbits", "pulse", "bubbles",
)

/** Настройки приложения: SharedPreferences и Compose-состояния внешнего вида. */
object Prefs {
    // Backing store for every property below; touching any of them before init throws
    // UninitializedPropertyAccessException.
    private lateinit var sp: SharedPreferences
    // Compose-состояния (читаются напрямую в UI)
    val theme = mutableStateOf("arctic")
    // The values given here only last until init overwrites each state from storage.
    val textMode = mutableStateOf(0)
    val homeLayout = mutableStateOf("board")
    val animations = mutableStateOf(true)
    val homeGlobe = mutableStateOf(true)
    val homeDots = mutableStateOf(true)
    val font = mutableStateOf("system")
    val dpi = mutableStateOf(false)
    // toggleGroup always assigns a new set, so the state sees a changed value.
    val collapsedGroups = mutableStateOf<Set<String>>(emptySet())
    val background = mutableStateOf("aurora")
    val uiStyle = mutableStateOf("glass")
    val gemini = mutableStateOf(false)

    // Application context, kept only so hwid can query ANDROID_ID.
    private lateinit var app: Context
    fun init(ctx: Context) {
        app = ctx.applicationContext
        sp = ctx.getSharedPreferences("glory", Context.MODE_PRIVATE)
        // A stored "glory" is read as "arctic"; only the in-memory value changes, and the stored
        // string stays until themeId is set.
        theme.value = (sp.getString("theme", "arctic") ?: "arctic").let { if (it == "glory") "arctic" else it }
        homeLayout.value = sp.getString("home_layout", "board") ?: "board"
        animations.value = sp.getBoolean("animations", true)
        gemini.value = sp.getBoolean("gemini", false)
        background.value = sp.getString("background", "aurora") ?: "aurora"
        // Миграция: старый дефолт 'classic' заменяется на 'glass' (однократно)
        if (!sp.getBoolean("style_v2", false)) {
            // The default here is "classic", so a missing ui_style key is also written as "glass";
            // style_v2 is then set so this block runs at most once.
            if (sp.getString("ui_style", "classic") == "classic")
                sp.edit().putString("ui_style", "glass").apply()
            sp.edit().putBoolean("style_v2", true).apply()
        }
        // apply updates the in-memory map at once, so this read already sees the migrated "glass"
        // even before the disk write finishes.
        uiStyle.value = sp.getString("ui_style", "glass") ?: "glass"
        // неизвестный фон (не 'none' и не из NEW_BACKGROUNDS) сбрасываем на 'mesh'
        if (background.value != "none" && background.value !in NEW_BACKGROUNDS) {
            // Example: the default "aurora" is not in NEW_BACKGROUNDS, so a fresh install ends up
            // with "mesh" both in state and on disk.
            background.value = "mesh"; sp.edit().putString("background", "mesh").apply()
        }
        font.value = sp.getString("font", "system") ?: "system"
        textMode.value = sp.getInt("text_mode", 0)
        dpi.value = sp.getBoolean("dpi", false)
        collapsedGroups.value = sp.getStringSet("collapsed_groups", emptySet()) ?: emptySet()
        homeGlobe.value = sp.getBoolean("home_globe", true)
        homeDots.value = sp.getBoolean("home_dots", true)
        // Must run last, after all visual fields are loaded, because it compares and overwrites
        // theme, style and background.
        recoverAfterCrash()
    }

    // ── защита от «падает после выбора стиля».
    // Перед сменой визуальной тройки (тема × стиль × фон) ставится visual_ok=false;
    // если при следующем запуске он всё ещё false → считаем падением:
    // первый сбой откатывает к последней удачной тройке, повторный
    // (или при её отсутствии) — к простому стилю по умолчанию.
    var recoveredNotice: String? = null
        // Set only by recoverAfterCrash; it stays null when the previous start had no unconfirmed
        // visual change.
        private set

    /** Текст последнего краш-репорта (пуст, если не сохранён). */
    var lastCrash: String
        get() = str("last_crash", "")
        set(v) { sp.edit().putString("last_crash", v).commit() }

    /** Отметка перед сменой внешнего вида: если до confirmVisual() приложение
     *  упадёт, при следующем запуске это будет сочтено сбоем. */
    fun markVisualPending() { sp.edit().putBoolean("visual_ok", false).commit() }

    /** Безопасная тройка применена — запоминаем как последнюю удачную. */
    fun confirmVisual() {
        // The synchronous commit puts the flag on disk before any later crash; it resets the
        // failure count and saves the current triple, e.g. "arctic|glass|mesh", as the known-good
        // one.
        sp.edit().putBoolean("visual_ok", true).putInt("visual_fails", 0)
            .putString("visual_good", visualNow()).commit()
    }

    // recoverAfterCrash splits this on "|" and needs exactly three parts, so the three values must
    // not contain "|".
    private fun visualNow() = "${theme.value}|${uiStyle.value}|${background.value}"

    /** Вызывается из init(): если прошлая попытка применить визуал
     *  не подтвердилась — это был сбой. Первый — откат к удачной тройке, далее — к дефолту. */
    private fun recoverAfterCrash() {
        // A missing key counts as confirmed, so an install that never changed its look skips
        // recovery.
        if (sp.getBoolean("visual_ok", true)) return
        // Counts unconfirmed starts in a row; only confirmVisual sets it back to 0.
        val fails = sp.getInt("visual_fails", 0) + 1
        // good is null when no triple was saved or when the saved one does not split into exactly
        // three parts.
        val good = sp.getString("visual_good", null)?.split("|")?.takeIf { it.size == 3 }
        // Example: on the first failure (fails = 1), a saved triple that differs from the current
        // one is restored. A second failure in a row (fails = 2), a missing triple, or a triple
        // equal to the one that crashed uses the fixed fallback instead.
        if (fails < 2 && good != null && good.joinToString("|") != visualNow()) {
            applyVisual(good[0], good[1], good[2])
            recoveredNotice = "Последнее оформление вызвало сбой — вернули предыдущее."
        } else {
            // Fallback look; font is reset separately below, in memory and in storage.
            applyVisual("arctic", "classic", "none")
            font.value = "system"; sp.edit().putString("font", "system").commit()
            recoveredNotice = "Glory восстановлен после сбоя: включён простой стиль. Стиль и фон можно сменить в настройках."
        }
        // Saved after either branch, so another unconfirmed start sees a higher count and goes
        // straight to the fallback.
        sp.edit().putInt("visual_fails", fails).commit()
    }

    // Sets all three states and writes them in one synchronous commit; it does not touch visual_ok
    // or the saved triple.
    private fun applyVisual(t: String, s: String, b: String) {
        theme.value = t; uiStyle.value = s; background.value = b
        sp.edit().putString("theme", t).putString("ui_style", s)
            .putString("background", b).commit()
    }

    // ── setters ──
    var textModeId: Int
        get() = textMode.value
        set(v) { textMode.value = v; sp.edit().putInt("text_mode", v).apply() }

    // Non-visual setters like this one update the state first and then write with asynchronous
    // apply; only the visual setters use commit.
    var homeLayoutId: String
        get() = homeLayout.value
        set(v) { homeLayout.value = v; sp.edit().putString("home_layout", v).apply() }

    var animationsOn: Boolean
        get() = animations.value
        set(v) { animations.value = v; sp.edit().putBoolean("animations", v).apply() }

    var homeGlobeOn: Boolean
        get() = homeGlobe.value
        set(v) { homeGlobe.value = v; sp.edit().putBoolean("home_globe", v).apply() }

    var homeDotsOn: Boolean
        get() = homeDots.value
        set(v) { homeDots.value = v; sp.edit().putBoolean("home_dots", v).apply() }

    // Font is not part of the saved triple, so after a crash it is only reset on the fallback
    // branch of recoverAfterCrash.
    var fontId: String
        get() = font.value
        set(v) { markVisualPending(); font.value = v; sp.edit().putString("font", v).commit() }

    var dpiEnabled: Boolean
        get() = dpi.value
        set(v) { dpi.value = v; sp.edit().putBoolean("dpi", v).apply() }

    // No Compose state here; the value is read straight from storage on each access.
    var dpiStrategy: Int
        get() = sp.getInt("dpi_strategy", 0)
        set(v) { sp.edit().putInt("dpi_strategy", v).apply() }

    // Flips membership: toggling "a" on {"a","b"} gives {"b"}, and toggling it on {"b"} gives
    // {"a","b"}. The result is both published to the state and stored.
    fun toggleGroup(id: String) {
        val cur = collapsedGroups.value
        val next = if (id in cur) cur - id else cur + id
        collapsedGroups.value = next
        sp.edit().putStringSet("collapsed_groups", next).apply()
    }

    // ── сохранённое (не влияет на UI напрямую) ──
    var killSwitch: Boolean get() = sp.getBoolean("kill_switch", false)
        set(v) = sp.edit().putBoolean("kill_switch", v).apply()

    // Диагностика
    var logLevel: String get() = str("log_level", "warning")
        set(v) = sp.edit().putString("log_level", v).apply()
    var logAutoClear: Boolean get() = sp.getBoolean("log_autoclear", false)
        set(v) = sp.edit().putBoolean("log_autoclear", v).apply()

    // Напоминания, скрытые пользователем (id → перестаёт показываться)
    var dismissedReminders: Set<String> get() = sp.getStringSet("dismissed_rem", emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet("dismissed_rem", v).apply()

    var showOnlineCached: Boolean get() = sp.getBoolean("show_online", true)
        set(v) = sp.edit().putBoolean("show_online", v).apply()

    // Returns d for a missing key and whenever getString yields null.
    private fun str(k: String, d: String) = sp.getString(k, d) ?: d

    // ── устройство / авторизация ──
    val deviceId: String  // постоянный UUID этой установки (fallback)
        get() {
            // Created on first read and stored, so later reads return the same UUID; apply updates
            // the in-memory map at once, so an immediate second read does not create another one.
            var id = sp.getString("device_id", null)
            if (id == null) { id = UUID.randomUUID().toString(); sp.edit().putString("device_id", id).apply() }
            return id
        }
    // Computed once and then cached under the hwid key.
    val hwid: String  // стабильный отпечаток устройства (ANDROID_ID или часть deviceId)
        get() {
            var h = sp.getString("hwid", null)
            if (h == null) {
                @SuppressLint("HardwareIds")
                val androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
                // ANDROID_ID is used unless it is null, blank or equal to the one fixed value the
                // code excludes. Otherwise the first 16 characters of deviceId without dashes are
                // used, e.g. "123e4567-e89b-12d3-a456-426614174000" gives "123e4567e89b12d3".
                h = if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c") androidId
                    else deviceId.replace("-", "").take(16)
                sp.edit().putString("hwid", h).apply()
            }
            return h
        }

    var subClient: Int get() = sp.getInt("sub_client", 0)
        set(v) = sp.edit().putInt("sub_client", v).apply()

    var backgroundId: String get() = background.value
        set(v) { markVisualPending(); background.value = v; sp.edit().putString("background", v).commit() }
    var uiStyleId: String get() = uiStyle.value
        set(v) { markVisualPending(); uiStyle.value = v; sp.edit().putString("ui_style", v).commit() }
    // сохраняется синхронно (commit): тема читается при холодном старте
    var themeId: String get() = theme.value
        set(v) {
            // Marked pending before the state changes, so a crash while the new theme is drawn is
            // caught on the next start.
            markVisualPending()
            theme.value = v
            sp.edit().putString("theme", v).commit()
        }

    var routingMode: Int
        get() = sp.getInt("routing", 0)
        set(v) = sp.edit().putInt("routing", v).apply()

    var dns: String
        get() = str("dns", "1.1.1.1")
        set(v) = sp.edit().putString("dns", v).apply()

    var geminiEnabled: Boolean
        get() = gemini.value
        set(v) { gemini.value = v; sp.edit().putBoolean("gemini", v).apply() }

    var geminiDns: Int
        get() = sp.getInt("gemini_dns", 0)
        set(v) = sp.edit().putInt("gemini_dns", v).apply()

    // ── сетевые переключатели ──
    var blockAds: Boolean get() = sp.getBoolean("block_ads", false)
        set(v) = sp.edit().putBoolean("block_ads", v).apply()
    var sniffing: Boolean get() = sp.getBoolean("sniffing", true)
        set(v) = sp.edit().putBoolean("sniffing", v).apply()
    var ipv6: Boolean get() = sp.getBoolean("ipv6", false)
        set(v) = sp.edit().putBoolean("ipv6", v).apply()
    var mux: Boolean get() = sp.getBoolean("mux", false)
        set(v) = sp.edit().putBoolean("mux", v).apply()
    var autoConnect: Boolean get() = sp.getBoolean("auto_connect", false)
        set(v) = sp.edit().putBoolean("auto_connect", v).apply()
    var showSpeedInNotification: Boolean get() = sp.getBoolean("notif_speed", true)
        set(v) = sp.edit().putBoolean("notif_speed", v).apply()
    // per-app: режим и список пакетов
    var perAppMode: Int get() = sp.getInt("per_app_mode", 0)
        set(v) = sp.edit().putInt("per_app_mode", v).apply()
    var perAppList: Set<String> get() = sp.getStringSet("per_app_list", emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet("per_app_list", v).apply()

    var serverUrl: String get() = str("server_url", "https://app-server.example")
        set(v) = sp.edit().putString("server_url", v).apply()

    var dismissedBanner: Int get() = sp.getInt("dismissed_banner", -1)
        set(v) = sp.edit().putInt("dismissed_banner", v).apply()
    var dismissedAnnouncement: Int get() = sp.getInt("dismissed_ann", -1)
        set(v) = sp.edit().putInt("dismissed_ann", v).apply()

    // последняя принятая версия админских серверов
    var adminServersVersion: Int get() = sp.getInt("admin_servers_ver", -1)
        set(v) = sp.edit().putInt("admin_servers_ver", v).apply()

    // последний обработанный push id
    var lastPushId: Long get() = sp.getLong("last_push", 0L)
        set(v) = sp.edit().putLong("last_push", v).apply()

    // ── накопительная статистика ──
    var totalUp: Long get() = sp.getLong("total_up", 0)
        set(v) = sp.edit().putLong("total_up", v).apply()
    // Each setter replaces the stored total, so callers must read the current value, add to it and
    // write the sum back.
    var totalDown: Long get() = sp.getLong("total_down", 0)
        set(v) = sp.edit().putLong("total_down", v).apply()
    var totalTimeMs: Long get() = sp.getLong("total_time", 0)
        set(v) = sp.edit().putLong("total_time", v).apply()
    var connectCount: Int get() = sp.getInt("connect_count", 0)
        set(v) = sp.edit().putInt("connect_count", v).apply()

    // Removes the keys instead of writing zeros; the getters then fall back to their 0 defaults.
    fun resetStats() = sp.edit()
        .remove("total_up").remove("total_down").remove("total_time").remove("connect_count").apply()

    // Defaults to an empty JSON array "[]" when nothing has been stored.
    var serversJson: String  // список серверов (JSON)
        get() = str("servers", "[]")
        set(v) = sp.edit().putString("servers", v).apply()
    var subsJson: String  // список подписок (JSON)
        get() = str("subs", "[]")
        set(v) = sp.edit().putString("subs", v).apply()
    var selectedServer: String  // ИД выбранного конфига
        get() = str("selected", "")
        set(v) = sp.edit().putString("selected", v).apply()
}
