/*
 * Renders the statistics screen, reading live VPN state, speeds, session counters and speed
 * history from VpnController and lifetime totals from Prefs. A one-second loop updates a clock and
 * a tick counter; the clock drives the uptime values and the tick drives the re-read of stored
 * totals. SpeedChart draws the history samples on a canvas, and formatHours formats the lifetime
 * protected time. checkIp runs on the IO dispatcher and always returns a display string, which the
 * button handler stores in ipInfo.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valvidex.vpn.core.VpnController
import com.valvidex.vpn.core.VpnState
import com.valvidex.vpn.core.XrayConfig
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.net.Http
import com.valvidex.vpn.ui.GCard
import com.valvidex.vpn.ui.GIcons
import com.valvidex.vpn.ui.GradientButton
import com.valvidex.vpn.ui.IconBadge
import com.valvidex.vpn.ui.formatBytes
import com.valvidex.vpn.ui.formatDuration
import com.valvidex.vpn.ui.formatSpeed
import com.valvidex.vpn.ui.theme.LocalPalette

import java.net.InetSocketAddress
import java.net.Proxy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

@Composable
fun StatsScreen() {
    val pal = LocalPalette.current
    val scope = rememberCoroutineScope()
    val state by VpnController.state.collectAsState()
    val history by VpnController.history.collectAsState()
    val since by VpnController.connectedSince.collectAsState()
    val sesUp by VpnController.sessionUp.collectAsState()
    val sesDown by VpnController.sessionDown.collectAsState()
    val upSpeed by VpnController.upSpeed.collectAsState()
    val downSpeed by VpnController.downSpeed.collectAsState()
    // Wall-clock time as of the last tick; uptime is computed against it, so uptime text changes
    // once per second rather than on every frame.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Incremented each second only so that the remember call further down, which is keyed on it,
    // runs its lambda again.
    val tick = remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        while (true) { now.longValue = System.currentTimeMillis(); tick.intValue++; delay(1000) }
    }
    // Null means no check has run yet, and the hint text is shown in its place.
    val ipInfo = remember { mutableStateOf<String?>(null) }
    val ipLoading = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding().padding(horizontal = 18.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Статистика", style = MaterialTheme.typography.headlineMedium)

        // --- Speed chart + live values ---
        GCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Скорость в реальном времени", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Legend("↓", pal.success); Spacer(Modifier.width(10.dp)); Legend("↑", pal.secondary)
            }
            Spacer(Modifier.height(12.dp))
            SpeedChart(history, Modifier.fillMaxWidth().height(150.dp))
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Top) {
                Text("↓ " + formatSpeed(downSpeed), Modifier.weight(1f), color = pal.success, fontWeight = FontWeight.Bold)
                Text("↑ " + formatSpeed(upSpeed), color = pal.secondary, fontWeight = FontWeight.Bold)
            }
        }

        // --- Session ---
        Text("Текущая сессия", color = pal.muted, style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Shown only while connected and with a positive start time; for example, since set
            // 90000 ms before now gives formatDuration(90000), and any other state gives a dash.
            val uptime = if (state == VpnState.CONNECTED && since > 0) formatDuration(now.longValue - since) else "—"
            StatTile(Modifier.weight(1f), GIcons.timer, "Время", uptime)
            StatTile(Modifier.weight(1f), GIcons.bolt, "Трафик", formatBytes(sesUp + sesDown))
        }

        // --- Totals ---
        Text("За всё время", color = pal.muted, style = MaterialTheme.typography.titleMedium)
        // Adds the running session's elapsed time to the stored total, so the protected-time tile
        // grows while connected.
        val totalMs = Prefs.totalTimeMs + if (state == VpnState.CONNECTED && since > 0) now.longValue - since else 0L
        // Keyed on tick, so the three Prefs values are read again about once per second rather
        // than on every recomposition.
        val tot = remember(tick.intValue) { Triple(Prefs.totalDown, Prefs.totalUp, Prefs.connectCount) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            StatTile(Modifier.weight(1f), GIcons.cloud, "Скачано", formatBytes(tot.first))
            StatTile(Modifier.weight(1f), GIcons.bolt, "Отдано", formatBytes(tot.second))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            StatTile(Modifier.weight(1f), GIcons.timer, "Под защитой", formatHours(totalMs))
            StatTile(Modifier.weight(1f), GIcons.shield, "Подключений", "${tot.third}")
        }

        // --- IP check ---
        GCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconBadge(GIcons.globe)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Мой IP-адрес", style = MaterialTheme.typography.titleMedium)
                    Text(ipInfo.value ?: "Узнайте, как вас видят сайты", color = pal.muted, style = MaterialTheme.typography.bodyMedium)
                }
            }
            Spacer(Modifier.height(12.dp))
            // Disabled while a check is in flight, which keeps two lookups from racing to write
            // ipInfo.
            GradientButton(if (ipLoading.value) "Проверяем…" else "Проверить IP", Modifier.fillMaxWidth(), enabled = !ipLoading.value, onClick = {
                scope.launch {
                    ipLoading.value = true
                    // Goes through the proxy only when the state captured at the last composition
                    // is CONNECTED.
                    ipInfo.value = checkIp(state == VpnState.CONNECTED)
                    ipLoading.value = false
                }
            })
        }
    }
}

@Composable
private fun Legend(text: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(4.dp))
        Text(text, color = color, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun StatTile(modifier: Modifier, icon: ImageVector, title: String, value: String) {
    val pal = LocalPalette.current
    GCard(modifier) {
        IconBadge(icon, size = 34.dp)
        Spacer(Modifier.height(10.dp))
        Text(value, style = MaterialTheme.typography.titleLarge, maxLines = 1)
        Text(title, color = pal.muted, style = MaterialTheme.typography.labelMedium)
    }
}

/** Two-line area chart: download and upload. */
@Composable
fun SpeedChart(history: List<Pair<Long, Long>>, modifier: Modifier) {
    val pal = LocalPalette.current
    Canvas(modifier) {
        val w = size.width; val h = size.height
        // The three grid lines at 1/4, 2/4 and 3/4 height are drawn before the size check, so an
        // empty chart still shows the grid.
        for (i in 1..3) { // grid
            val y = h * i / 4f
            drawLine(pal.border, Offset(0f, y), Offset(w, y), strokeWidth = 1.dp.toPx())
        }
        // A path needs at least two points.
        if (history.size < 2) return@Canvas
        // Both series share one scale set by the largest single sample. The floor of 1024 keeps
        // low traffic from filling the height; if every sample is 200, a point sits at about 18%
        // of the usable height.
        val max = (history.maxOf { maxOf(it.first, it.second) }).coerceAtLeast(1024L).toFloat()
        // The chart always spans 60 slots, whatever the history length.
        val n = 60
        val stepX = w / (n - 1)
        // Right-aligns the history. With 20 samples, startIdx is 40, so the first sample sits at
        // 40 × stepX and the last at the right edge.
        val startIdx = n - history.size

        fun DrawScope.line(values: List<Pair<Long, Long>>, pick: (Pair<Long, Long>) -> Long, color: Color, fill: Boolean) {
            val path = Path()
            values.forEachIndexed { i, v ->
                val x = (startIdx + i) * stepX
                // Scaling by 0.92 leaves 8% headroom, so the peak sample never touches the top
                // edge.
                val y = h - (pick(v).toFloat() / max) * h * 0.92f
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // Extends the line down to the baseline under the last and first points and closes the
            // shape, giving the area a vertical fade from 35% alpha to transparent.
            if (fill) {
                val fillPath = Path().apply {
                    addPath(path); lineTo((startIdx + values.lastIndex) * stepX, h); lineTo(startIdx * stepX, h); close()
                }
                drawPath(fillPath, brush = Brush.verticalGradient(listOf(color.copy(alpha = 0.35f), Color.Transparent)))
            }
            drawPath(path, color, style = Stroke(width = 2.5f.dp.toPx(), cap = StrokeCap.Round))
        }
        // The download series is drawn first with its fill, so the unfilled upload line draws over
        // it.
        line(history, { it.second }, pal.success, true)   // download
        line(history, { it.first }, pal.secondary, false) // upload
    }
}

private fun formatHours(ms: Long): String {
    // Integer division truncates partial minutes. 125000 ms gives "2 мин", and 3900000 ms gives 65
    // minutes, which becomes "1 ч 5 мин".
    val m = ms / 60000
    if (m < 60) return "$m мин"
    val h = m / 60; val r = m % 60
    return "$h ч $r мин"
}

/** Fetch own public IP, optionally through the local SOCKS proxy. */
suspend fun checkIp(viaProxy: Boolean): String = withContext(Dispatchers.IO) {
    try {
        // When viaProxy is true, the request goes to the SOCKS listener on loopback at
        // XrayConfig.SOCKS_PORT, so it leaves through the tunnel; otherwise it connects directly.
        val proxy = if (viaProxy) Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", XrayConfig.SOCKS_PORT)) else Proxy.NO_PROXY
        // The fields parameter limits the reply to the address, country, city and ISP that are
        // read below.
        val resp = Http.request("http://ip-api.com/json/?lang=ru&fields=query,country,city,isp", proxy = proxy, timeoutMs = 10000)
        // optString yields an empty string for a missing key, so absent fields are skipped rather
        // than failing.
        val j = JSONObject(resp.body)
        val sb = StringBuilder()
        sb.append(j.optString("query"))
        // Blank parts are dropped. A country with an empty city gives just the country, and if
        // both are empty the " · " separator is not added.
        val place = listOf(j.optString("country"), j.optString("city")).filter { it.isNotBlank() }.joinToString(", ")
        if (place.isNotBlank()) sb.append(" · ").append(place)
        val isp = j.optString("isp")
        if (isp.isNotBlank()) sb.append("\n").append(isp)
        // The result reads "address · country, city", with the ISP on a second line when present.
        sb.toString()
    } catch (e: Exception) {
        "Не удалось определить: ${e.message ?: "ошибка сети"}"
    }
}
