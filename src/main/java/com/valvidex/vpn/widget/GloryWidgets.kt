/*
 * Builds the Glance home-screen widget UI and keeps it current. readState collects a WState
 * snapshot from VpnController, Repo, Prefs and Remote, and SmallContent and WideContent draw that
 * snapshot. Taps on PowerButton go to ToggleVpnAction, the Gemini chip goes to GeminiAction, and
 * other taps on the content open MainActivity. GloryWidgets.refresh is what the action callbacks
 * call after changing state: it bumps the shared tick and calls updateAll on SmallWidget and
 * WideWidget.
 */
package com.valvidex.vpn.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.valvidex.vpn.GloryApp
import com.valvidex.vpn.R
import com.valvidex.vpn.core.VpnController
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.net.Remote
import com.valvidex.vpn.ui.MainActivity
import com.valvidex.vpn.ui.formatSpeed
import com.valvidex.vpn.ui.parseServerTitle
import kotlinx.coroutines.launch

object GloryWidgets {

    /** Read by the widgets' content, so a running Glance session recomposes on refresh. */
    internal val tick = mutableIntStateOf(0)

    /**
     * Returns at once because the work runs on GloryApp.appScope, so callers never wait for the
     * redraw. runCatching catches any exception from the manager lookup or updateAll, so a failed
     * refresh does not reach the caller.
     */
    fun refresh(ctx: Context, onlyIfPlaced: Boolean = false) {
        GloryApp.appScope.launch {
            runCatching {
                // Проверка наличия виджетов на экране выполняется только при onlyIfPlaced
                val placed = !onlyIfPlaced || GlanceAppWidgetManager(ctx).let { manager ->
                    manager.getGlanceIds(SmallWidget::class.java).isNotEmpty() ||
                        manager.getGlanceIds(WideWidget::class.java).isNotEmpty()
                }
                // With onlyIfPlaced false, placed is true without querying the manager. With true,
                // nothing happens unless at least one SmallWidget or WideWidget instance is on a
                // home screen.
                if (placed) {
                    // Bumped before the updateAll calls, so content composed during those updates
                    // already sees the new value.
                    tick.intValue++
                    SmallWidget().updateAll(ctx)
                    // Runs after the SmallWidget update finishes, because both calls are in the
                    // same coroutine.
                    WideWidget().updateAll(ctx)
                }
            }
        }
    }
}

internal val WHITE = ColorProvider(Color(0xFFFFFFFF))
/**
 * White with alpha 0xB3, which is 179 of 255, or about 70% opacity. It is used for secondary text.
 */
internal val MUTED = ColorProvider(Color(0xB3FFFFFF))
internal val BLACK = ColorProvider(Color(0xFF000000))

/**
 * Reads the current values each time it is called and caches nothing. If no server is selected,
 * the placeholder text is shown. Otherwise listOfNotNull drops whichever of icon and title is
 * null, so an icon "A" with title "B" gives "A B", and a null icon gives "B" alone. online is set
 * to -1 when Prefs.showOnlineCached is off, and WideContent hides that row in that case.
 */
internal fun readState(): WState {
    val title = Repo.selected()?.let { parseServerTitle(it.name) }
    val server = title?.let { listOfNotNull(it.icon, it.title).joinToString(" ") } ?: "Добавьте сервер"
    return WState(
        VpnController.state.value,
        server,
        VpnController.downSpeed.value,
        VpnController.upSpeed.value,
        if (Prefs.showOnlineCached) Remote.online.value else -1,
        Prefs.geminiEnabled
    )
}

@Composable
internal fun PowerButton(s: WState, size: Int) {
    // The whole circle has one click target that runs ToggleVpnAction. Its background drawable
    // switches between the on and off variants according to s.on.
    Box(
        GlanceModifier.size(size.dp)
            .background(ImageProvider(if (s.on) R.drawable.widget_power_on else R.drawable.widget_power_off))
            .clickable(actionRunCallback<ToggleVpnAction>()),
        contentAlignment = Alignment.Center
    ) {
        // The icon is 46% of the button, so a size of 40 gives an 18.4dp glyph. The icon is tinted
        // black when connected and white otherwise.
        Image(
            provider = ImageProvider(R.drawable.ic_power),
            contentDescription = if (s.on) "Отключить" else "Подключить",
            modifier = GlanceModifier.size((size * 0.46f).dp),
            colorFilter = ColorFilter.tint(if (s.on) BLACK else WHITE)
        )
    }
}

private fun GlanceModifier.widgetBg() =
    this.background(ImageProvider(R.drawable.widget_bg)).cornerRadius(26.dp)

@Composable
fun SmallContent(s: WState) {
    // The whole card opens MainActivity, and the inner PowerButton has its own click that runs
    // ToggleVpnAction instead.
    Column(
        GlanceModifier.fillMaxSize().widgetBg().padding(12.dp)
            .clickable(actionStartActivity<MainActivity>()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PowerButton(s, 40)
        Spacer(GlanceModifier.height(8.dp))
        Text(s.title, maxLines = 1,
            style = TextStyle(color = WHITE, fontSize = 13.sp, fontWeight = FontWeight.Bold))
        Text(s.server, maxLines = 1,
            style = TextStyle(color = MUTED, fontSize = 11.sp))
    }
}

@Composable
fun WideContent(s: WState) {
    // The left column takes all the width left over by defaultWeight. The right column only takes
    // the width its button and chip need.
    Row(
        GlanceModifier.fillMaxSize().widgetBg()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // слева: сервер + статус
        Column(
            GlanceModifier.defaultWeight().fillMaxHeight().clickable(actionStartActivity<MainActivity>()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(s.title, maxLines = 1,
                style = TextStyle(color = WHITE, fontSize = 18.sp, fontWeight = FontWeight.Bold))
            Text(s.server, maxLines = 1,
                style = TextStyle(color = MUTED, fontSize = 12.sp))
            // Speeds appear only when the state is CONNECTED, not while connecting or
            // disconnecting.
            if (s.on) {
                Spacer(GlanceModifier.height(4.dp))
                Text("↓ ${formatSpeed(s.down)}   ↑ ${formatSpeed(s.up)}", maxLines = 1,
                    style = TextStyle(color = WHITE, fontSize = 11.sp, fontWeight = FontWeight.Medium))
            }
            // The -1 that readState sets when the online count is disabled hides this line. A
            // count of 0 is still shown.
            if (s.online >= 0) {
                Spacer(GlanceModifier.height(4.dp))
                Text("● ${s.online} онлайн", maxLines = 1,
                    style = TextStyle(color = MUTED, fontSize = 11.sp))
            }
        }
        // справа: кнопка питания + тоггл ШИ под ней
        Spacer(GlanceModifier.width(10.dp))
        Column(verticalAlignment = Alignment.CenterVertically, horizontalAlignment = Alignment.CenterHorizontally) {
            PowerButton(s, 40)
            Spacer(GlanceModifier.height(8.dp))
            // The background and text colour swap with s.gemini, and a tap runs GeminiAction.
            Box(
                GlanceModifier.background(ImageProvider(if (s.gemini) R.drawable.widget_gemini_on else R.drawable.widget_gemini_off))
                    .padding(horizontal = 8.dp, vertical = 3.dp)
                    .clickable(actionRunCallback<GeminiAction>()),
                content = {
                    Text("✦ Gemini", style = TextStyle(color = if (s.gemini) BLACK else WHITE,
                        fontSize = 10.sp, fontWeight = FontWeight.Bold))
                }
            )
        }
    }
}
