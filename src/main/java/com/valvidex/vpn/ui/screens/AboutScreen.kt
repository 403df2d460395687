/*
 * Renders an about page: a header row with a back button, then a scrolling column with the logo,
 * name, version, description, a card of info rows and, if one is stored, the last crash report.
 * The core version is loaded off the main thread through produceState, which shows a placeholder
 * until the load finishes and a fixed fallback text if it throws. BackHeader is public with an
 * optional trailing slot, and Info is a private label and value row used inside the card.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valvidex.vpn.GloryApp
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.ui.GCard
import com.valvidex.vpn.ui.GloryLogo
import com.valvidex.vpn.ui.GradientText
import com.valvidex.vpn.ui.copyText
import com.valvidex.vpn.ui.theme.LocalPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import libv2ray.Libv2ray

@Composable
fun BackHeader(title: String, onBack: () -> Unit, after: @Composable () -> Unit = {}) {
    // The title has weight 1f, so it takes all the width left between the back button and the
    // after slot, which pushes the slot to the right edge.
    Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.Rounded.ArrowBack, "Назад") }
        Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        after()
    }
}

@Composable
fun AboutScreen(onBack: () -> Unit) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    // Since produceState has no keys, the coroutine runs once when the screen enters composition,
    // not on each recomposition. The IO dispatcher keeps the core calls off the main thread.
    val core by produceState("…") {
        value = withContext(Dispatchers.IO) {
            // ensureCore runs first in the same block, so if it throws, checkVersionX is skipped.
            // Either failure yields the fallback text instead of crashing the screen.
            runCatching { GloryApp.ensureCore(ctx); Libv2ray.checkVersionX() }.getOrDefault("неизвестно")
        }
    }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        BackHeader("О приложении", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Spacer(Modifier.height(10.dp))
            GloryLogo(110.dp)
            GradientText("GLORY", MaterialTheme.typography.headlineLarge)
            Text("Версия 1.7.3 (22)", color = p.muted)
            Text(
                "Быстрый и красивый VPN-клиент на ядре Xray. Поддерживает VLESS, Reality, VMess, Trojan и Shadowsocks, подписки, раздельное туннелирование и блокировку рекламы.",
                color = p.muted, textAlign = TextAlign.Center
            )

            GCard {
                Info("Ядро", core)
                // Only the first 8 characters are shown, but a tap copies the full id. An id
                // shorter than 8 is shown whole, because take does not pad it.
                Info("ID устройства", Prefs.deviceId.take(8) + "…") { copyText(ctx, Prefs.deviceId) }
                Info("Сервер Glory", Prefs.serverUrl)
            }

            // Last crash report, tap to copy
            val crash = Prefs.lastCrash
            // Prefs.lastCrash is read on each recomposition, and the card appears only when it
            // holds non-blank text.
            if (crash.isNotBlank()) {
                GCard(onClick = { copyText(ctx, crash) }) {
                    Text("Последний сбой", color = p.danger, style = MaterialTheme.typography.titleMedium)
                    // Only the first 4 lines are previewed, so a 30-line trace shows 4 lines, but
                    // a tap copies the whole report.
                    Text(crash.lineSequence().take(4).joinToString("\n"), color = p.muted, style = MaterialTheme.typography.labelMedium)
                    Text("Нажмите, чтобы скопировать отчёт и отправить в поддержку", color = p.primary, style = MaterialTheme.typography.labelMedium)
                }
            }
            Text("Сделано с ♛ для своих", color = p.muted, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(20.dp))
        }
    }
}

@Composable
private fun Info(k: String, v: String, onClick: (() -> Unit)? = null) {
    val p = LocalPalette.current
    // clickable is added only when a handler is given, so plain rows get no ripple or click
    // semantics. It comes before padding, so the touch area includes the vertical padding.
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // With weights 1 and 1.4, the value gets 1.4/2.4, about 58%, of the row width. Long values
        // wrap inside that share and stay top-aligned with the label.
        Text(k, modifier = Modifier.weight(1f), color = p.muted)
        Text(v, modifier = Modifier.weight(1.4f), textAlign = TextAlign.End)
    }
}
