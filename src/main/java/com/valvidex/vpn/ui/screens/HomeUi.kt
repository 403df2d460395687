/*
 * Builds the home screen. It collects VPN state, connection start time, servers, subscriptions and
 * the selected id from VpnController and Repo, then packs them with a one-second clock into a
 * HomeUi snapshot. That snapshot goes to one of three layouts chosen by Prefs.homeLayout. Every
 * layout shares server-driven notices above it, a bottom panel below it and a banner dialog over
 * the screen. Closing an announcement, banner or reminder writes to Prefs and to local state, so
 * it hides at once; the update offer is hidden only in process-wide state.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.valvidex.vpn.core.VpnController
import com.valvidex.vpn.core.VpnState
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.data.ServerProfile
import com.valvidex.vpn.data.Subscription
import com.valvidex.vpn.net.Remote
import com.valvidex.vpn.ui.DotText
import com.valvidex.vpn.ui.FitText
import com.valvidex.vpn.ui.GCard
import com.valvidex.vpn.ui.GIcons
import com.valvidex.vpn.ui.Globe
import com.valvidex.vpn.ui.GradientButton
import com.valvidex.vpn.ui.ServerBadge
import com.valvidex.vpn.ui.ServerTitle
import com.valvidex.vpn.ui.SwitchRow
import com.valvidex.vpn.ui.appear
import com.valvidex.vpn.ui.bounceClick
import com.valvidex.vpn.ui.countryLatLon
import com.valvidex.vpn.ui.countryName
import com.valvidex.vpn.ui.formatDuration
import com.valvidex.vpn.ui.openUrl
import com.valvidex.vpn.ui.styleShape
import com.valvidex.vpn.ui.styledSurface
import com.valvidex.vpn.ui.theme.LocalPalette
import com.valvidex.vpn.ui.theme.LocalUiStyle
import com.valvidex.vpn.ui.theme.contentOn
import com.valvidex.vpn.ui.title
import com.valvidex.vpn.ui.userCountry
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

/**
 * Immutable snapshot rebuilt on every recomposition of HomeScreen. The getters derive display text
 * from it, so every layout reads the same values.
 */
private class HomeUi(
    val state: VpnState,
    val selected: ServerProfile?,
    val sub: Subscription?,
    val connected: Boolean,
    val busy: Boolean,
    val since: Long,
    val now: Long,
    val home: String,
    val onToggle: () -> Unit,
    val openServers: () -> Unit
) {
    val title: ServerTitle? get() = selected?.title
    val country: String? get() = title?.country
    /**
     * Uses the country name when countryName gives one, then the server title, then a fixed
     * placeholder when no server is selected.
     */
    val bigName: String get() = countryName(country) ?: title?.title ?: "Нет сервера"
    /**
     * Shows elapsed time only while connected with a start time; since of 0 or less means none is
     * known. Example: since 1,000 and now 3,661,000 pass 3,660,000 ms, one hour and one minute, to
     * formatDuration.
     */
    val timer: String get() = if (connected && since > 0) formatDuration(now - since) else "--:--:--"
}

// ── Главный экран ───────────────────────────────────────────────────────────

// Скрытое предложение обновления (versionCode) — до перезапуска: ключа в Prefs для него нет.
private val hiddenUpdate = mutableIntStateOf(0)

/**
 * Durations are in milliseconds: HOUR is 3,600,000 and DAY is 86,400,000. Both are used by the
 * reminder window and by leftText.
 */
private const val HOUR = 3_600_000L
private const val DAY = 24 * HOUR

/** Главная: вид из Prefs.homeLayout и сообщения сервера приложения. */
@Composable
fun HomeScreen(onToggleVpn: () -> Unit, onOpenServers: () -> Unit, onToggleDpi: () -> Unit) {
    val state by VpnController.state.collectAsState()
    val since by VpnController.connectedSince.collectAsState()
    val servers by Repo.servers.collectAsState()
    val subs by Repo.subs.collectAsState()
    val selectedId by Repo.selectedId.collectAsState()
    // Kept in remembered state so each tick recomposes its readers. The loop below is cancelled
    // when HomeScreen leaves composition.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Секундный тик для таймера, как на экране статистики.
    LaunchedEffect(Unit) { while (true) { now.longValue = System.currentTimeMillis(); delay(1000) } }
    // selected is null when no server has selectedId. sub is the subscription whose id equals the
    // selected server's subId.
    val selected = servers.find { it.id == selectedId }
    // busy covers both transitional states, so the toggle button shows the status word instead of
    // an action while either lasts.
    val ui = HomeUi(
        state, selected, subs.find { it.id == selected?.subId }, state == VpnState.CONNECTED,
        state == VpnState.CONNECTING || state == VpnState.DISCONNECTING,
        since, now.longValue, Prefs.homeLayout.value, onToggleVpn, onOpenServers,
    )
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Notices come before the layout and BottomPanel after it, so all three layouts share
        // both.
        Notices(ui)
        // Любой другой id, как и в превью «Оформления», — «Пропуск».
        when (ui.home) {
            "board" -> Board(ui, onToggleDpi)
            "orb" -> Orb(ui)
            else -> Compact(ui)
        }
        BottomPanel(ui, onToggleDpi)
    }
    // Called outside the Column, so the dialog is not part of the scrolling content.
    BannerDialog()
}

/**
 * The when is an expression over VpnState, so every state needs a word here for the code to
 * compile.
 */
private fun statusWord(s: VpnState) = when (s) {
    VpnState.CONNECTED -> "Подключено"
    VpnState.CONNECTING -> "Подключение…"
    VpnState.DISCONNECTING -> "Отключение…"
    VpnState.DISCONNECTED -> "Не подключено"
}

// Табло: глобус, страна точками, статус с таймером, две кнопки.
@Composable
private fun Board(ui: HomeUi, onToggleDpi: () -> Unit) {
    val ctx = LocalContext.current
    // Страна вне справочника — Москва, как и запасной "RU" у userCountry.
    val from = remember { countryLatLon(userCountry(ctx)) ?: (55.7f to 37.6f) }
    if (Prefs.homeGlobe.value) {
        // The target point is null when the selected server has no country or countryLatLon has no
        // entry for it.
        Globe(from, countryLatLon(ui.country), ui.connected, ui.state == VpnState.CONNECTING,
            Modifier.fillMaxWidth(0.82f).aspectRatio(1f).appear(0))
    }
    BigText(ui.bigName, Modifier.appear(1))
    Text("${statusWord(ui.state)} · ${ui.timer}", color = LocalPalette.current.muted, style = MaterialTheme.typography.titleSmall)
    Row(Modifier.fillMaxWidth().appear(2), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ToggleButton(ui, Modifier.weight(1f))
        DpiButton(Modifier.weight(1f), onToggleDpi)
    }
}

// Кнопка: большой круг с орбитами, под ним две строки.
@Composable
private fun Orb(ui: HomeUi) {
    val p = LocalPalette.current
    // One full turn every 9 seconds, linear and repeating, so the dots move at a constant speed.
    val spin = rememberInfiniteTransition(label = "orb")
        .animateFloat(0f, 360f, infiniteRepeatable(tween(9000, easing = LinearEasing)), label = "spin")
    Box(Modifier.padding(vertical = 12.dp).size(250.dp).appear(0), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Угол читается только при рисовании; без анимаций орбиты стоят.
            val a = if (Prefs.animations.value) spin.value else 0f
            drawCircle(p.primary.copy(alpha = 0.15f), size.minDimension / 2, center)
            // There are two orbits. The outer one sits at 96% of the radius and turns with the
            // angle; the inner one sits at 78% and turns 1.6 times faster the other way, offset by
            // 140 degrees. Example: at a = 90 the outer dot is at 90 degrees and the inner at 90 ×
            // −1.6 + 140 = −4 degrees.
            listOf(0.96f to 1f, 0.78f to -1.6f).forEachIndexed { i, (k, speed) ->
                val r = size.minDimension / 2 * k
                drawCircle(p.primary.copy(alpha = 0.5f), r, center, style = Stroke(1.dp.toPx()))
                val rad = Math.toRadians((a * speed + i * 140f).toDouble())
                drawCircle(if (ui.connected) p.success else p.primary, 4.dp.toPx(),
                    Offset(center.x + r * cos(rad).toFloat(), center.y + r * sin(rad).toFloat()))
            }
        }
        // The gradient brush and the contrasting icon tint mark the connected state. Only this
        // inner circle calls onToggle; the outer ring with the orbits is not clickable.
        Box(
            Modifier.size(150.dp).styledSurface(brush = if (ui.connected) p.brush else null, glow = p.primary, circle = true)
                .clip(CircleShape).bounceClick(onClick = ui.onToggle),
            contentAlignment = Alignment.Center,
        ) {
            Icon(GIcons.shield, if (ui.connected) "Отключить" else "Подключить", Modifier.size(56.dp),
                tint = if (ui.connected) contentOn(p.primary) else p.primary)
        }
    }
    BigText(ui.bigName, Modifier.appear(1))
    Text("${statusWord(ui.state)} · ${ui.timer}", color = p.muted, style = MaterialTheme.typography.titleSmall)
}

// Пропуск: карточка сервера, таймер точками, кнопка во всю ширину.
@Composable
private fun Compact(ui: HomeUi) {
    // In this layout the server card is the only way to open the server list, because BottomPanel
    // leaves its server row out here.
    GCard(Modifier.fillMaxWidth().appear(0), onClick = ui.openServers, padding = 14.dp) { ServerRow(ui, 52) }
    BigText(ui.timer, Modifier.padding(top = 12.dp).appear(1), timer = true)
    Text(statusWord(ui.state), color = LocalPalette.current.muted, style = MaterialTheme.typography.titleSmall)
    ToggleButton(ui, Modifier.fillMaxWidth().appear(2))
}

// Нижняя панель: сервер (кроме «Пропуска», там он сверху), обход (кроме «Табло», там он кнопкой), онлайн.
@Composable
private fun BottomPanel(ui: HomeUi, onToggleDpi: () -> Unit) {
    val showOnline by Remote.showOnline.collectAsState()
    val online by Remote.online.collectAsState()
    val vpnOnline by Remote.vpnOnline.collectAsState()
    // This must match the else branch of HomeScreen's when: any id other than board or orb counts
    // as the compact layout.
    val compact = ui.home != "board" && ui.home != "orb"
    GCard(Modifier.fillMaxWidth().appear(3), padding = 10.dp) {
        // Compact already shows the server card at the top, so this row appears only for board and
        // orb.
        if (!compact) Box(Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = ui.openServers).padding(4.dp)) { ServerRow(ui, 40) }
        // Board has its own DpiButton, so this switch shows only for orb and compact.
        if (ui.home != "board") SwitchRow(GIcons.bolt, "Discord · YouTube", dpiCaption(), Prefs.dpi.value) { onToggleDpi() }
        // −1 — сервер число не прислал.
        if (showOnline && online >= 0) {
            // The VPN count is appended only when it is known too. For example, 120 and 40 show
            // both counts, while 120 and −1 show only the first.
            Text(
                "● $online онлайн" + if (vpnOnline >= 0) " · $vpnOnline с VPN" else "",
                Modifier.fillMaxWidth().padding(6.dp), color = LocalPalette.current.muted,
                style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun ServerRow(ui: HomeUi, badge: Int) {
    val p = LocalPalette.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // badge is a size in dp: the compact card passes 52 and the bottom panel passes 40.
        ServerBadge(ui.selected, badge.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(ui.title?.title ?: "Нет сервера", style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Joins the protocol label and subscription name, dropping whichever is null, and
            // falls back to the prompt only when both are null.
            Text(
                listOfNotNull(ui.selected?.protocolLabel, ui.sub?.name).joinToString(" · ").ifEmpty { "Выберите сервер" },
                color = p.muted, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = p.muted)
    }
}

// Название — точками без «пустых» светодиодов; таймер — без повторной развёртки каждую секунду.
@Composable
private fun BigText(text: String, modifier: Modifier = Modifier, timer: Boolean = false) {
    if (Prefs.homeDots.value) DotText(text, modifier, dot = if (timer) 4.dp else 5.dp, ghost = timer, revealOn = !timer)
    else FitText(
        text, modifier, style = if (timer) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.displaySmall,
        align = TextAlign.Center,
    )
}

@Composable
private fun ToggleButton(ui: HomeUi, modifier: Modifier) = GradientButton(
    if (ui.busy) statusWord(ui.state) else if (ui.connected) "Отключить" else "Подключить",
    modifier, icon = GIcons.shield, onClick = ui.onToggle,
)

@Composable
private fun dpiCaption(): String {
    val bypass by VpnController.bypass.collectAsState()
    // The bypass flag from VpnController takes priority over the saved dpi setting.
    return if (bypass) "Работает без VPN" else if (Prefs.dpi.value) "Включён" else "Выключен"
}

// Бледная кнопка «Табло» рядом с главной; подсвечена, пока обход включён.
@Composable
private fun DpiButton(modifier: Modifier, onToggleDpi: () -> Unit) {
    val p = LocalPalette.current
    val on = Prefs.dpi.value
    // 50 dp is used only when the UI style asks for pill buttons; otherwise null goes to both
    // styledSurface and styleShape. Either way, surface and clip get the same radius.
    val radius = if (LocalUiStyle.current.pillButtons) 50.dp else null
    Row(
        modifier.styledSurface(glow = if (on) p.primary else null, radius = radius).clip(styleShape(radius))
            .bounceClick(onClick = onToggleDpi).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(GIcons.bolt, null, Modifier.size(18.dp), tint = if (on) p.primary else p.muted)
        Spacer(Modifier.width(8.dp))
        Column {
            FitText("Discord · YouTube", style = MaterialTheme.typography.labelLarge)
            Text(dpiCaption(), color = p.muted, style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
    }
}

// ── Сообщения сервера приложения ────────────────────────────────────────────

// {left}: «2 дн», «5 ч», «40 мин» — без точки: в текстах напоминаний за {left} уже стоит точка.
private fun leftText(ms: Long): String = when {
    // Rounds down to whole units: 2.9 days gives 2 дн and 5.5 hours gives 5 ч, while anything
    // under a minute still gives 1 мин.
    ms >= DAY -> "${ms / DAY} дн"
    ms >= HOUR -> "${ms / HOUR} ч"
    else -> "${(ms / 60_000).coerceAtLeast(1)} мин"
}

@Composable
private fun Notices(ui: HomeUi) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    val ann by Remote.announcement.collectAsState()
    val upd by Remote.update.collectAsState()
    val rem by Remote.reminders.collectAsState()
    // annRev and remIds start from Prefs and are updated alongside Prefs on close, so a closed
    // notice hides on the next recomposition.
    var annRev by remember { mutableIntStateOf(Prefs.dismissedAnnouncement) }
    var remIds by remember { mutableStateOf(Prefs.dismissedReminders) }
    // An announcement shows only while its rev differs from the dismissed one, so a new rev brings
    // it back. Level info uses the primary colour; any other level uses the warning colour.
    ann?.takeIf { it.rev != annRev }?.let { a ->
        Notice(a.title, a.text, if (a.level == "info") p.primary else p.warning) {
            Prefs.dismissedAnnouncement = a.rev; annRev = a.rev
        }
    }
    // force — без крестика.
    upd?.takeIf { it.versionCode != hiddenUpdate.intValue }?.let { u ->
        Notice("Доступно обновление ${u.versionName}".trim(), u.text, p.success, "Обновить", { openUrl(ctx, u.url) },
            if (u.force) null else ({ hiddenUpdate.intValue = u.versionCode }))
    }
    // Напоминание о подписке выбранного сервера: меньше 3 дней (красная дата на карточке
    // подписки) — «дни», меньше 3 часов — «часы». id — подписка, срок и ступень, так что
    // продлённая подписка и вторая ступень напоминают снова.
    val sub = ui.sub ?: return
    val left = sub.expire * 1000 - ui.now
    // expire is in seconds and is scaled to milliseconds here; 0 or less means no end date. Only 1
    // ms up to just under 3 days left triggers a reminder, so expired subscriptions and those with
    // 3 days or more get none.
    if (!rem.enabled || sub.expire <= 0 || left !in 1 until 3 * DAY) return
    // Example: 2 days 5 hours left gives the days step, an id ending in :d and the text 2 дн. 2
    // hours left gives the hours step, an id ending in :h and 2 ч.
    val hours = left < 3 * HOUR
    val id = "${sub.id}:${sub.expire}:${if (hours) "h" else "d"}"
    // Dismissed ids are kept as a set, so closing the days step does not hide the hours step for
    // the same term.
    if (id in remIds) return
    val fill = { t: String -> t.replace("{name}", sub.name).replace("{left}", leftText(left)) }
    // The reminder's own url takes priority, and a blank one falls back to the subscription's
    // support url. With both blank, the notice has no button.
    val url = rem.url.ifBlank { sub.supportUrl }
    Notice(
        fill(if (hours) rem.hoursTitle else rem.daysTitle), fill(if (hours) rem.hoursText else rem.daysText), p.danger,
        rem.buttonText.takeIf { url.isNotBlank() }, { openUrl(ctx, url) },
    ) { remIds = remIds + id; Prefs.dismissedReminders = remIds }
}

@Composable
private fun Notice(
    title: String, text: String, color: Color, action: String? = null, onAction: () -> Unit = {},
    onClose: (() -> Unit)?,
) {
    val p = LocalPalette.current
    // The card is tinted with a gradient from the accent colour at 18% alpha to transparent.
    GCard(Modifier.fillMaxWidth().appear(0), brush = Brush.linearGradient(listOf(color.copy(.18f), Color.Transparent)), padding = 14.dp) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                if (title.isNotBlank()) Text(title, color = color, style = MaterialTheme.typography.titleMedium)
                if (text.isNotBlank()) Text(text, style = MaterialTheme.typography.bodyMedium)
            }
            // A null onClose means no close button, which is how forced updates stay on screen.
            if (onClose != null) IconButton(onClose, Modifier.size(28.dp)) { Icon(Icons.Filled.Close, "Закрыть", tint = p.muted) }
        }
        if (action != null) {
            Spacer(Modifier.height(10.dp))
            GradientButton(action, Modifier.fillMaxWidth(), onClick = onAction)
        }
    }
}

// Диалог-объявление; картинка (imageUrl) не грузится.
@Composable
private fun BannerDialog() {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    val banner by Remote.banner.collectAsState()
    var shownRev by remember { mutableIntStateOf(Prefs.dismissedBanner) }
    // Same rev rule as announcements: a banner whose rev equals the dismissed one is not shown.
    val b = banner?.takeIf { it.rev != shownRev } ?: return
    // Акцент из color ("#2AABEE"); нечитаемое значение — основной цвет темы.
    val accent = runCatching { Color(android.graphics.Color.parseColor(b.color)) }.getOrDefault(p.primary)
    // Saves the rev to Prefs and updates shownRev, so the dialog leaves on the next recomposition.
    val close = { Prefs.dismissedBanner = b.rev; shownRev = b.rev }
    // closable controls every way out: outside taps, the back press, the dismiss button, and
    // whether the url button also closes the dialog.
    AlertDialog(
        onDismissRequest = { if (b.closable) close() },
        properties = DialogProperties(dismissOnBackPress = b.closable, dismissOnClickOutside = b.closable),
        title = b.title.takeIf { it.isNotBlank() }?.let { t -> @Composable { Text(t) } },
        text = { Text(b.text) },
        confirmButton = {
            if (b.url.isNotBlank()) TextButton({ openUrl(ctx, b.url); if (b.closable) close() }) { Text(b.buttonText, color = accent) }
        },
        dismissButton = if (b.closable) ({ TextButton(close) { Text("Закрыть", color = p.muted) } }) else null,
        containerColor = p.surface,
    )
}
