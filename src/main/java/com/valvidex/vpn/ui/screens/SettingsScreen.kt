/*
 * Builds the settings screen as one scrolling column of titled cards, where each row shows a value
 * read from Prefs and writes changes back to Prefs. Rows that need a pick from several options set
 * one shared string, dialog, and the when block after the column opens the matching dialog. Each
 * dialog closes itself by setting dialog back to null. Changes that affect a running tunnel call
 * restartVpnIfActive, which reconnects only while VpnController reports an active connection. Some
 * cards are drawn by helper objects that receive the same state holders, so their edits and these
 * dialogs stay in step.
 */
package com.valvidex.vpn.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valvidex.vpn.core.DpiBypass
import com.valvidex.vpn.core.GeminiDns
import com.valvidex.vpn.core.VpnController
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.net.Remote
import com.valvidex.vpn.net.SubClient
import com.valvidex.vpn.ui.GCard
import com.valvidex.vpn.ui.GIcons
import com.valvidex.vpn.ui.MainActivity
import com.valvidex.vpn.ui.SectionTitle
import com.valvidex.vpn.ui.SettingRow
import com.valvidex.vpn.ui.SwitchRow
import com.valvidex.vpn.ui.toast
import com.valvidex.vpn.ui.theme.LocalPalette
import com.valvidex.vpn.ui.theme.paletteById
import com.valvidex.vpn.ui.theme.uiStyleById

internal val DnsOptions = listOf(
    "1.1.1.1" to "Cloudflare",
    "8.8.8.8" to "Google",
    "9.9.9.9" to "Quad9",
    "94.140.14.14" to "AdGuard (без рекламы)",
    "77.88.8.8" to "Яндекс",
)

@Composable
fun SettingsScreen(open: (String) -> Unit) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    // Settings are copied from Prefs into remembered state only on first composition, so a later
    // Prefs change made elsewhere is not picked up here. The holder objects are passed to helper
    // cards, and the delegated vars serve the dialogs below, so both sides read and write the same
    // state.
    val routingState = remember { mutableIntStateOf(Prefs.routingMode) }; var routing by routingState
    val dnsState = remember { mutableStateOf(Prefs.dns) }; var dns by dnsState
    val adBlockState = remember { mutableStateOf(Prefs.blockAds) }
    var sniffing by remember { mutableStateOf(Prefs.sniffing) }
    var ipv6 by remember { mutableStateOf(Prefs.ipv6) }
    var mux by remember { mutableStateOf(Prefs.mux) }
    val autoConnectState = remember { mutableStateOf(Prefs.autoConnect) }
    val showSpeedState = remember { mutableStateOf(Prefs.showSpeedInNotification) }

    // Names the open dialog, and null means none is open. A name not handled by the when block
    // below shows nothing, because that block has no else branch.
    val dialogState = remember { mutableStateOf<String?>(null) }; var dialog by dialogState
    val clientState = remember { mutableIntStateOf(Prefs.subClient) }; var client by clientState
    val killSwState = remember { mutableStateOf(Prefs.killSwitch) }
    // collectAsState without an initial value keeps these links current as the StateFlows emit.
    // The State objects themselves are handed on, so the Glory card reads the latest value.
    val supportState = Remote.supportUrl.collectAsState()
    val channelState = Remote.channelUrl.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(horizontal = 18.dp, vertical = 12.dp),
    ) {
        Text("Настройки", style = MaterialTheme.typography.headlineMedium)

        SectionTitle("Внешний вид")
        GCard(padding = 8.dp) {
            // The subtitle joins the theme, UI style and home layout names. A layout id missing
            // from HomeLayouts falls back to "Табло", giving for example "<theme> · <style> ·
            // Табло".
            SettingRow(
                GIcons.palette, "Оформление",
                paletteById(Prefs.theme.value).name + " · " +
                    uiStyleById(Prefs.uiStyle.value).name + " · " +
                    (HomeLayouts.find { it.first == Prefs.homeLayout.value }?.second ?: "Табло"),
                trailing = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = p.muted) },
            ) { open("appearance") }
        }

        SectionTitle("Discord · YouTube без VPN")
        GCard(padding = 8.dp) {
            // The switch only displays Prefs.dpi and does not write it; toggling goes through
            // MainActivity.toggleDpi. If the context is not a MainActivity, the safe cast yields
            // null and the tap does nothing.
            SwitchRow(
                GIcons.bolt, "Обход замедления",
                "Discord и YouTube работают напрямую, без VPN-сервера и без расхода трафика подписки",
                Prefs.dpi.value,
            ) { (ctx as? MainActivity)?.toggleDpi() }
            // Shows the active strategy's name and hint. A tap only opens the "dpi" dialog, and
            // the strategy is actually stored inside DpiStrategyDialog.
            SettingRow(
                GIcons.route, "Стратегия",
                DpiBypass.current().let { "${it.name} — ${it.hint}" },
                trailing = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = p.muted) },
            ) { dialog = "dpi" }
            Text(
                "Как работает: Glory дробит начало соединения с YouTube и Discord, и фильтр провайдера их не узнаёт. Если не помогло — попробуйте другую стратегию. Голосовые каналы Discord могут работать нестабильно — для них включите VPN.",
                Modifier.padding(horizontal = 6.dp, vertical = 6.dp), color = p.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        SectionTitle("Подключение")
        GCard(padding = 8.dp) {
            // Receives dialogState, so rows in this card can open the routing, DNS or Gemini
            // dialogs handled below.
            with(SettingsCardContent(open, ctx, routingState, p, dialogState, dnsState, adBlockState, killSwState, autoConnectState, showSpeedState)) { invoke() }
        }

        SectionTitle("Подписки")
        GCard(padding = 8.dp) {
            // Shares clientState with the "client" dialog, so the subtitle it shows follows a new
            // pick immediately.
            with(SettingsScreenRows(ctx, clientState, p, dialogState)) { Content() }
        }

        SectionTitle("Дополнительно")
        GCard(padding = 8.dp) {
            SettingRow(
                GIcons.logs, "Журнал Xray", "Ошибки и события ядра · очистка",
                trailing = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = p.muted) },
            ) { open("logs") }
            // Each of these switches first updates its local state so it redraws, then persists
            // the value, then reconnects an active tunnel so the new value takes effect.
            SwitchRow(
                GIcons.speed, "Sniffing",
                "Определение доменов для маршрутизации",
                sniffing,
            ) { sniffing = it; Prefs.sniffing = it; restartVpnIfActive(ctx) }
            SwitchRow(
                GIcons.globe, "IPv6",
                "Пропускать IPv6-трафик через туннель",
                ipv6,
            ) { ipv6 = it; Prefs.ipv6 = it; restartVpnIfActive(ctx) }
            SwitchRow(
                GIcons.bolt, "Mux",
                "Мультиплексирование соединений",
                mux,
            ) { mux = it; Prefs.mux = it; restartVpnIfActive(ctx) }
            // Nothing is cleared here; the tap only opens the confirmation dialog.
            SettingRow(Icons.Filled.Delete, "Сбросить статистику", null, tint = p.danger) {
                dialog = "reset"
            }
        }

        SectionTitle("Glory")
        GCard(padding = 8.dp) {
            with(SettingsScreenTelegramRows(ctx, channelState, supportState, open, p)) { Content() }
        }

        SectionTitle("Для владельцев VPN")
        GCard(
            brush = Brush.linearGradient(listOf(p.success.copy(.16f), Color.Transparent)),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(GIcons.shield, null, tint = p.success)
                Spacer(Modifier.size(10.dp))
                Text("Glory полностью бесплатный", style = MaterialTheme.typography.titleMedium)
            }
            Text("В приложении нет ничего платного: ни подписок, ни премиума, ни скрытых функций за деньги — и в ближайшее время не будет. Можете смело рекомендовать Glory своим клиентам: он работает с любыми подписками и ключами вашего сервиса.",
                Modifier.padding(top = 6.dp), color = p.muted,
                style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(20.dp))
    }

    // Runs on every recomposition, so setting dialog to a name shows that dialog and setting it to
    // null removes it.
    when (dialog) {
        "routing" -> ChoiceDialog("Маршрутизация", listOf(
            0 to "Весь трафик через VPN",
            1 to "Российские сайты и IP напрямую (банки, госуслуги работают без VPN)",
        ), routing, { dialog = null }) {
            // Local state, Prefs and dialog closing all happen before the restart, so the restart
            // runs after the new mode is saved.
            routing = it; Prefs.routingMode = it; dialog = null; restartVpnIfActive(ctx)
        }
        "dns" -> ChoiceDialog("DNS-сервер", DnsOptions.mapIndexed { i, d -> i to "${d.second} — ${d.first}" },
            DnsOptions.indexOfFirst { it.first == dns }, { dialog = null }) {
            // Maps the chosen index back to its address before saving it.
            dns = DnsOptions[it].first; Prefs.dns = dns; dialog = null; restartVpnIfActive(ctx)
        }
        "gemini" -> ChoiceDialog("DNS для Gemini", GeminiDns.options.mapIndexed { i, o ->
            i to "${o.name} — ${o.servers.joinToString(", ")}"
        }, Prefs.geminiDns, { dialog = null }) {
            // The choice is always saved, but the tunnel is restarted only when
            // Prefs.geminiEnabled is set.
            Prefs.geminiDns = it; dialog = null
            if (Prefs.geminiEnabled) restartVpnIfActive(ctx)
        }
        "dpi" -> DpiStrategyDialog(
            onDismiss = { dialog = null },
            onPicked = { dialog = null; toast(ctx, "Стратегия: " + DpiBypass.current().name) },
        )
        "client" -> ChoiceDialog("Клиент для подписок", SubClient.options.mapIndexed { i, o -> i to o.second },
            client, { dialog = null }) {
            // The tunnel is not restarted here; the toast tells the user that subscriptions must
            // be refreshed for the new client to apply.
            client = it; Prefs.subClient = it; dialog = null
            toast(ctx, "Обновите подписки, чтобы применить")
        }
        "reset" -> AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = {
                TextButton(onClick = {
                    Prefs.resetStats(); dialog = null; toast(ctx, "Статистика сброшена")
                }) { with(SettingsScreenResetLabel(p)) { Content() } }
            },
            dismissButton = { TextButton(onClick = { dialog = null }) { with(SettingsScreenCancelLabel(p)) { Content() } } },
            title = { Text("Сбросить статистику?") },
            text = { Text("Это действие нельзя отменить.") },
            containerColor = p.surface,
        )
    }
}

/**
 * Shows options as radio rows of id and label, and checks the row whose id equals selected, so a
 * selected value matching no id leaves every row unchecked. The dialog never closes itself on a
 * pick: onSelect receives the id and must clear the caller's dialog state, while the close button
 * calls onDismiss. Every caller in this screen passes list indices as ids.
 */
@Composable
fun ChoiceDialog(
    title: String,
    options: List<Pair<Int, String>>,
    selected: Int,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit,
) {
    val p = LocalPalette.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { SettingsScreenChoiceDialogCloseText(p)(this) } },
        title = { Text(title) },
        text = {
            Column {
                // The whole row and its radio button both call onSelect with the same id, so
                // tapping the label works the same as tapping the circle.
                options.forEach { (i, label) ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onSelect(i) }
                            .padding(vertical = 6.dp),
                    ) {
                        RadioButton(
                            selected = i == selected,
                            onClick = { onSelect(i) },
                            colors = RadioButtonDefaults.colors(selectedColor = p.primary),
                        )
                        // weight(1f) gives the label the width left beside the radio, so long
                        // labels wrap instead of pushing the radio out.
                        Text(label, modifier = Modifier.weight(1f))
                    }
                }
            }
        },
        containerColor = p.surface,
    )
}

/**
 * When no connection is active, nothing happens and the changed value is only stored in Prefs.
 */
internal fun restartVpnIfActive(ctx: Context) {
    if (VpnController.isActive) {
        VpnController.restart(ctx)
        toast(ctx, "Переподключение…")
    }
}

/** Выбор стратегии обхода; при включённом обходе он перезапускается с новой стратегией. */
@Composable
private fun DpiStrategyDialog(onDismiss: () -> Unit, onPicked: () -> Unit) {
    val ctx = LocalContext.current
    ChoiceDialog("Стратегия", DpiBypass.strategies.mapIndexed { i, s -> i to "${s.name} — ${s.hint}" },
        Prefs.dpiStrategy, onDismiss) {
        // The preference is saved before startBypass is called and before onPicked shows its
        // toast. The bypass is restarted only when VpnController.bypass is already on.
        Prefs.dpiStrategy = it
        if (VpnController.bypass.value) VpnController.startBypass(ctx)
        onPicked()
    }
}
