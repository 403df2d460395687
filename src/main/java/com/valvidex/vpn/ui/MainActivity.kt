/*
 * Hosts the app's single activity. It requests notification and VPN permissions, starts either the
 * full tunnel or the local bypass through VpnController, imports server text that arrives by view
 * or share intents, and sends a heartbeat to Remote every 30 seconds while visible. The Compose
 * tree under GloryRoot draws the animated background and then one of three things: the splash, the
 * banned screen, or the tab and page content. It reacts to shared flows: openServersTab switches
 * to the servers tab, VpnController.error becomes a toast, and Remote.banned stops the tunnel.
 * Prefs.markVisualPending in onCreate is paired with Prefs.confirmVisual, which runs either after
 * five unchanged seconds or in onStop.
 */
package com.valvidex.vpn.ui

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.valvidex.vpn.core.VpnController
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.net.Remote
import com.valvidex.vpn.ui.theme.GloryTheme
import com.valvidex.vpn.ui.theme.LocalPalette
import com.valvidex.vpn.ui.theme.LocalUiStyle
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Owns the permission launchers and the two toggle entry points called from the UI; pendingBypass
 * is the only state shared between toggleDpi and the VPN consent callback.
 */
class MainActivity : ComponentActivity() {

    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // Если разрешение дали после попытки включить обход — запускаем его сразу
        val wantedBypass = pendingBypass
        // The flag is read and cleared before any branch, so a later consent prompt launched by
        // toggleVpn is never mistaken for a bypass request.
        pendingBypass = false
        // On a grant, the remembered intent decides whether to start the bypass or the full
        // tunnel.
        if (result.resultCode == RESULT_OK) {
            if (wantedBypass) VpnController.startBypass(this) else VpnController.start(this)
        } else {
            // toggleDpi already stored true before asking, so a refusal reverts the preference to
            // match reality.
            if (wantedBypass) Prefs.dpiEnabled = false
            toast("Разрешение на VPN не выдано")
        }
    }
    /**
     * Set only by toggleDpi just before the system consent dialog is launched; consumed by the
     * vpnPermission callback.
     */
    private var pendingBypass = false

    /**
     * The result is ignored, so if the user refuses, the app just runs without posting
     * notifications.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    /** Кнопка Discord/YouTube: включает или выключает локальный обход БЕЗ VPN. */
    fun toggleDpi() {
        // The preference is flipped before any check, so while the VPN is active it stays true
        // even though no bypass is started here; onCreate reads it on a later fresh launch.
        val turningOn = !Prefs.dpiEnabled
        Prefs.dpiEnabled = turningOn
        if (!turningOn) {
            // Turning off needs no consent, so it stops the bypass and returns at once.
            VpnController.stopBypass(this)
            toast("Discord · YouTube: обход выключен")
            return
        }
        // While the full tunnel is up, the call returns after the toast without starting the
        // bypass.
        if (VpnController.isActive) {
            toast("Сейчас всё идёт через VPN — Discord и YouTube работают. Обход включится сам, когда выключите VPN")
            return
        }
        // VpnService.prepare returns an intent when the user has not consented yet, and null when
        // consent exists; only then can the bypass start directly. The closing toast is shown in
        // both branches, including before consent is given.
        val prep = VpnService.prepare(this)
        if (prep != null) {
            pendingBypass = true
            vpnPermission.launch(prep)
        } else {
            VpnController.startBypass(this)
        }
        toast("Discord и YouTube — без VPN. Если не открываются, смените стратегию в настройках")
    }

    /**
     * The checks run in a fixed order: stop if running, require a selected server, honor a
     * maintenance message, obtain consent, and only then start.
     */
    fun toggleVpn() {
        if (VpnController.isActive) { VpnController.stop(this); return }
        if (Repo.selected() == null) { toast("Сначала добавьте сервер"); return }
        // A non-null maintenance message is shown as the toast and aborts the start.
        Remote.maintenance.value?.let { toast(it); return }
        val prep = VpnService.prepare(this)
        // pendingBypass stays false here, so a granted consent makes the callback start the full
        // tunnel.
        if (prep != null) { vpnPermission.launch(prep); return }
        VpnController.start(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The POST_NOTIFICATIONS runtime permission exists only from Android 13 (TIRAMISU); older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)

        // Only on a fresh launch: a recreated activity keeps the same intent and would import it a
        // second time.
        if (savedInstanceState == null) handleIntent(intent)

        // пинг каждые 30 с, пока приложение открыто
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the loop when the activity drops below STARTED and
            // restarts it on return. The first ping therefore fires immediately on every return to
            // the foreground.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (isActive) { Remote.heartbeat(this@MainActivity, true); delay(30_000) }
            }
        }

        // Автовключение VPN или, если он не нужен, обхода
        if (savedInstanceState == null && Prefs.autoConnect && !VpnController.isActive &&
            Repo.selected() != null && VpnService.prepare(this) == null
        ) {
            // Auto-connect needs a fresh launch, no running tunnel, a selected server and existing
            // consent, because no dialog can be shown here. Otherwise the else branch may start
            // the bypass when dpiEnabled is set and no bypass is running yet.
            VpnController.start(this)
        } else if (savedInstanceState == null && Prefs.dpiEnabled && !VpnController.isActive &&
            !VpnController.bypass.value && VpnService.prepare(this) == null
        ) {
            VpnController.startBypass(this)
        }

        // Marked before setContent. The mark is confirmed either by GloryRoot's five-second effect
        // or by onStop.
        Prefs.markVisualPending()
        setContent { GloryTheme { GloryRoot(this@MainActivity) } }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen counts as accepting the current visual settings.
        Prefs.confirmVisual()
    }

    /**
     * Intents delivered to a running instance go through the same import path as the launch
     * intent.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleIntent(intent) }

    private fun handleIntent(intent: Intent?) {
        // Text comes from the VIEW data string or the SEND extra text; any other action, or a
        // missing value, returns early.
        val text = when (intent?.action) {
            Intent.ACTION_VIEW -> intent.dataString
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            else -> null
        } ?: return
        val isSub = text.startsWith("glory://", true) || text.startsWith("http", true)
        if (isSub) toast("Glory: добавляю подписку…")
        // сразу открываем вкладку серверов
        openServersTab.value = true
        // Runs in lifecycleScope, so the import is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            if (isSub) {
                runCatching { Repo.importLink(text) }
                    .onSuccess {
                        // The host is only for the message; a null subUrl or a parse failure
                        // yields an empty string.
                        val host = it.subUrl?.let { url -> runCatching { Uri.parse(url).host }.getOrNull() } ?: ""
                        // Three outcomes: there is no subUrl, so only the server count is shown;
                        // the subscription already existed and was refreshed; or it was newly
                        // added.
                        longToast(when {
                            it.subUrl == null -> "Добавлено серверов: ${it.servers}"
                            it.existed -> "Подписка $host уже была в Glory — обновлена: ${it.servers} серверов"
                            else -> "Подписка $host добавлена: ${it.servers} серверов"
                        })
                    }
                    .onFailure { longToast(it.message ?: "Не удалось добавить подписку") }
            } else {
                runCatching { Repo.importText(text) }
                    .onSuccess {
                        // importText returns the number of newly added servers, so 0 means every
                        // server was a duplicate.
                        toast(if (it > 0) "Добавлено серверов: $it" else "Эти серверы уже есть в Glory")
                    }
                    .onFailure { toast(it.message ?: "Не удалось импортировать") }
            }
        }
    }

    /** Как toast, но длинный: длинные сообщения успевают прочитаться. */
    private fun longToast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /**
     * A process-wide flag written by handleIntent and reset by GloryRoot after switching tabs, so
     * each true value is acted on once.
     */
    companion object {
        /** Сигнал: открыть вкладку «Серверы». */
        val openServersTab = MutableStateFlow(false)
    }
}

/**
 * Root composable; it needs the activity for toasts and for stopping the tunnel.
 */
@Composable
fun GloryRoot(activity: MainActivity) {
    val palette = LocalPalette.current
    // Plain remember, not saveable, so the splash shows again for 1100 ms after every recreation.
    var splash by remember { mutableStateOf(true) }
    // Tab and page survive recreation. The tab index follows the order of the tabs list, and a
    // null page means the tab content is shown.
    val tabState = rememberSaveable { mutableIntStateOf(0) }
    var tab by tabState
    val pageState = rememberSaveable { mutableStateOf<String?>(null) }
    var page by pageState // открытый внутренний экран
    val banned by Remote.banned.collectAsState()
    val vpnError by VpnController.error.collectAsState()
    LaunchedEffect(Unit) { delay(1100); splash = false }

    // Переход на вкладку серверов
    val openServers by MainActivity.openServersTab.collectAsState()
    LaunchedEffect(openServers) {
        // Resetting to false re-keys the effect; that run sees false and does nothing.
        if (openServers) { page = null; tab = 1; MainActivity.openServersTab.value = false }
    }
    // Ошибка подключения → тост, затем ошибка сбрасывается
    LaunchedEffect(vpnError) {
        // Clearing the error lets the same message trigger a toast again the next time it is set.
        vpnError?.let { toast(activity, it); VpnController.error.value = null }
    }

    // Бан на лету → останавливаем туннель
    LaunchedEffect(banned) { if (banned && VpnController.isActive) VpnController.stop(activity) }

    // Кнопка «назад»: сперва закрывает внутренний экран, затем возвращает на «Главную».
    BackHandler(enabled = page != null) { page = null }
    // The page handler takes priority. On tab 0 with no page, neither handler is enabled, so the
    // system back action applies.
    BackHandler(enabled = page == null && tab != 0) { tab = 0 }

    // The order defines the indices: index 1 is the servers tab that openServersTab targets.
    val tabs = listOf(
        Tab("Главная", Icons.Filled.Home),
        Tab("Серверы", GIcons.servers),
        Tab("Статистика", GIcons.chart),
        Tab("Настройки", Icons.Filled.Settings),
    )

    // Живой фон: время кадра и размер экрана для Backdrop
    val bgTime = rememberFrameTime()
    // Filled by onSizeChanged on the root Box in pixels and read by Backdrop without rebuilding
    // it.
    val screenSize = remember { mutableStateOf(Size.Zero) }
    val bgKey = Prefs.background.value

    // Any blur needs CAN_BLUR and a background other than "none".
    val blurredBackdrop = CAN_BLUR && bgKey != "none"
    // Размытая копия живого фона рисуется в отдельный слой — источник для стёкол.
    // Размываем только когда пользователь включил стили-стёкла И задал радиус > 0.
    val imgLayer = rememberGraphicsLayer()
    // Beyond blurredBackdrop, the glass style with a positive radius is also required; otherwise
    // Backdrop gets no layer.
    val wantBlur = blurredBackdrop && LocalUiStyle.current.isGlass && LocalUiStyle.current.blur > 0.dp
    val dens = LocalDensity.current
    val radiusPx = with(dens) { LocalUiStyle.current.blur.toPx() }
    // The radius in pixels re-keys the effect. For example, 12.dp at density 2.5 gives a 30 px
    // blur, while 0 removes the render effect.
    LaunchedEffect(radiusPx) {
        imgLayer.renderEffect = if (radiusPx > 0f) BlurEffect(radiusPx, radiusPx, TileMode.Clamp) else null
    }
    // Rebuilt only when the key or wantBlur changes; bgTime and screenSize are state holders, so
    // their new values reach Backdrop without a rebuild.
    val backdrop = remember(bgKey, wantBlur) {
        Backdrop(bgKey, bgTime, screenSize, if (wantBlur) imgLayer else null)
    }

    // Анти-блэкаут: визуал, продержавшийся 5 с, подтверждается.
    // Если прошлый визуал был откачен — показываем уведомление.
    val visualKey = "${Prefs.theme.value}|${Prefs.uiStyle.value}|$bgKey"
    // Any change to theme, UI style or background restarts the timer, so only a look that stays
    // unchanged for 5 seconds is confirmed here.
    LaunchedEffect(visualKey) { delay(5000); Prefs.confirmVisual() }
    // Runs once per composition of the root, not on every recomposition.
    LaunchedEffect(Unit) { Prefs.recoveredNotice?.let { toast(activity, it) } }

    CompositionLocalProvider(LocalBackdrop provides backdrop) {
        Box(Modifier.fillMaxSize().background(palette.bg).onSizeChanged { screenSize.value = it.toSize() }
        ) {
            if (bgKey != "none") {
                // `bgTime` читается только внутри лямбды рисования — каждый кадр анимации фона
                // перерисовывает лишь холст, не перекомпозируя страницу.
                Canvas(Modifier.fillMaxSize()) {
                    val t = bgTime.value
                    val d = dens.density
                    val w = size.width; val h = size.height
                    // The visible background is drawn with the flag false. When blur is wanted, a
                    // second copy with the flag true is recorded into imgLayer, which is the
                    // source for glass surfaces.
                    drawGloryBackground(bgKey, palette, t, w, h, false, d)
                    if (wantBlur) runCatching {
                        // Float sizes are truncated; for example, a width of 1080.7 px records a
                        // 1080 px layer. runCatching drops any failure of that recording, and the
                        // visible background is still drawn.
                        imgLayer.record(dens, layoutDirection, IntSize(w.toInt(), h.toInt())) {
                            drawGloryBackground(bgKey, palette, t, w, h, true, d)
                        }
                    }
                }
            }
            // A ban replaces all content, including the splash, while the background keeps
            // drawing.
            if (banned) {
                BannedScreen()
            } else {
                val anim = Prefs.animations.value
                AnimatedContent(
                    targetState = page,
                    transitionSpec = {
                        if (!anim) {
                            // With animations off, both directions use a short plain crossfade.
                            fadeIn(tween(120)) togetherWith fadeOut(tween(90))
                        } else {
                            // Вперёд (вкладка → страница): новая страница выезжает справа, прежняя гаснет.
                            // Назад (страница → вкладка): страница уезжает вправо, под ней проявляется вкладка.
                            if (targetState != null)
                                (slideInHorizontally(tween(300)) { it / 3 } + fadeIn(tween(250))) togetherWith
                                    // The slide starts a third of the width away; on a 1080 px
                                    // wide container it starts 360 px to the right.
                                    fadeOut(tween(180))
                            else
                                (fadeIn(tween(220)) togetherWith
                                    (slideOutHorizontally(tween(260)) { it / 3 } + fadeOut(tween(200))))
                        }
                    },
                    label = "page",
                ) { p ->
                    GloryRootPageContent(pageState, palette, tabs, tabState, anim, activity)(this, p)
                }
                // Сплеш поверх содержимого: плавно гаснет над уже смонтированной страницей.
                AnimatedVisibility(visible = splash, enter = fadeIn(), exit = fadeOut(tween(400))) { Splash() }
            }
        }
    }
}

/**
 * Bottom bar. Each item reports its index through onSelect, and selected decides which item is
 * highlighted.
 */
@Composable
internal fun GloryNavBar(tabs: List<Tab>, selected: Int, onSelect: (Int) -> Unit) {
    val palette = LocalPalette.current
    val u = LocalUiStyle.current
    // «Плавающая» — приподнятая капсула с отступами; «классика» примыкает к нижней кромке.
    val floating = u.floatingNav
    // The floating capsule gets 30 dp corners and outer padding; the classic bar is square and
    // full width.
    val corner = if (floating) 30.dp else 0.dp
    val outer = Modifier.fillMaxWidth()
        .then(if (floating) Modifier.padding(horizontal = 14.dp).padding(bottom = 10.dp) else Modifier)
        .navigationBarsPadding()
    Box(outer) {
        val bar = Modifier.fillMaxWidth().styledSurface(radius = corner)
            .padding(horizontal = 6.dp, vertical = 8.dp)
        Row(bar, horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.CenterVertically) {
            tabs.forEachIndexed { i, t ->
                val sel = i == selected
                // The pill color animates between primary and transparent whenever the selection
                // moves.
                val pill by animateColorAsState(if (sel) palette.primary else Color.Transparent, label = "nav")
                // One source is remembered per item; with indication null, taps show no ripple.
                val interaction = remember { MutableInteractionSource() }
                Column(
                    Modifier.weight(1f)
                        .clip(RoundedCornerShape(if (u.pillButtons) 22.dp else 4.dp))
                        .clickable(interactionSource = interaction, indication = null) { onSelect(i) }
                        .padding(vertical = 2.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Кружок одинаковой ширины у всех пунктов; подпись под ним не раздувает ширину колонки.
                    Box(Modifier.selectPop(sel).clip(RoundedCornerShape(if (u.pillButtons) 18.dp else 4.dp)).background(pill).padding(horizontal = 18.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center) {
                        Icon(t.icon, t.title, modifier = Modifier.size(22.dp), tint = if (sel) palette.onPrimary else palette.text.copy(alpha = 0.7f))
                    }
                    // Locale.ROOT keeps uppercasing independent of the device locale.
                    val label = if (u.upperTitles) t.title.uppercase(Locale.ROOT) else t.title
                    FitText(
                        label,
                        modifier = Modifier.padding(start = 2.dp, end = 2.dp, top = 3.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = if (sel) palette.text else palette.text.copy(alpha = 0.78f),
                        fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
                        align = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Заставка: логотип увеличивается и проявляется вместе с «GLORY» и слоганом.
 * Исчезновение — AnimatedVisibility в GloryRoot.
 */
@Composable
fun Splash() {
    val palette = LocalPalette.current
    var start by remember { mutableStateOf(false) }
    // Switching start inside the effect, after the first composition, makes both animations run
    // from their initial values instead of jumping straight to the end.
    LaunchedEffect(Unit) { start = true }    // вход: появление
    // Scale grows from 0.6 to 1 over 700 ms, and alpha rises from 0 to 1 over 600 ms.
    val s by animateFloatAsState(if (start) 1f else 0.6f, tween(700), label = "s")
    val a by animateFloatAsState(if (start) 1f else 0f, tween(600), label = "a")
    Column(Modifier.fillMaxSize().background(palette.bg), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        GloryLogo(120.dp, Modifier.scale(s).alpha(a))
        Spacer(Modifier.height(20.dp))
        GradientText("GLORY", MaterialTheme.typography.headlineLarge, modifier = Modifier.alpha(a))
        Text("Свобода без границ", color = palette.muted, modifier = Modifier.alpha(a))
    }
}

/** Экран для заблокированных устройств. */
@Composable
private fun BannedScreen() {
    val palette = LocalPalette.current
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        IconBadge(GIcons.block, palette.danger, size = 72.dp)
        Spacer(Modifier.height(18.dp))
        Text("Доступ ограничен", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text("Ваше устройство заблокировано администратором. Если это ошибка — напишите в поддержку.", color = palette.muted, textAlign = TextAlign.Center)
        // The support button appears only when the remote URL is not blank.
        val support by Remote.supportUrl.collectAsState()
        if (support.isNotBlank()) {
            Spacer(Modifier.height(20.dp))
            val ctx = LocalContext.current
            GradientButton("Поддержка", trailing = GIcons.telegram) { openUrl(ctx, support) }
        }
        Spacer(Modifier.size(1.dp))
    }
}
