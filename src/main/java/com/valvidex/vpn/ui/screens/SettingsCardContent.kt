/*
 * Builds the rows of the VPN and apps settings card as a ColumnScope extension, so the caller
 * invokes it inside the card's column. Each switch writes its new value to Prefs, and every switch
 * except Gemini also updates its own screen state. Ad blocking, kill switch and Gemini then call
 * restartVpnIfActive. Auto-connect and notification speed only store the value. Chevron rows do
 * one of three things: set dialogState to a key ("routing", "dns", "gemini"), pass "apps" to the
 * open callback, or launch the system VPN settings.
 */
package com.valvidex.vpn.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valvidex.vpn.core.GeminiDns
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.ui.GIcons
import com.valvidex.vpn.ui.SettingRow
import com.valvidex.vpn.ui.SwitchRow
import com.valvidex.vpn.ui.theme.GloryPalette
import com.valvidex.vpn.ui.toast
import com.valvidex.vpn.widget.GloryWidgets

/**
 * Строки карточки настроек VPN и приложений в [SettingsScreen].
 *
 * Вызывается как содержимое `GCard`. Состояния экрана (маршрутизация, диалог,
 * DNS, блокировка рекламы, kill switch, автоподключение, скорость в
 * уведомлении) приходят снаружи и обновляются вместе с [Prefs].
 */
internal class SettingsCardContent(
    private val open: (String) -> Unit,
    private val ctx: Context,
    private val routingState: MutableIntState,
    private val p: GloryPalette,
    private val dialogState: MutableState<String?>,
    private val dnsState: MutableState<String>,
    private val blockAdsState: MutableState<Boolean>,
    private val killSwitchState: MutableState<Boolean>,
    private val autoConnectState: MutableState<Boolean>,
    private val notifSpeedState: MutableState<Boolean>,
) {
    /** Содержимое карточки внутри `GCard`. */
    @Composable
    operator fun ColumnScope.invoke() {
        // Маршрутизация
        val routingLabel = if (routingState.intValue == 0) "Весь трафик через VPN"
        else "Российские сайты напрямую"
        // Only routingState value 0 gives the all-traffic label; any other value, not just 1,
        // shows the direct-Russian-sites label. Tapping only sets the shared dialog key and leaves
        // the current value unchanged.
        SettingRow(GIcons.route, "Маршрутизация", routingLabel,
            trailing = routingTrailing(p),
            onClick = { dialogState.value = "routing" }
        )
        // DNS
        val dnsCurrent = DnsOptions.firstOrNull { it.first == dnsState.value }
            ?.let { "${it.second} · ${it.first}" } ?: dnsState.value
        // The label comes from the first DnsOptions pair whose first element equals dnsState and
        // reads as "second · first". If no pair matches, for example a custom address, the raw
        // stored value is shown as is.
        SettingRow(GIcons.dns, "DNS-сервер", dnsCurrent,
            trailing = dnsTrailing(p),
            onClick = { dialogState.value = "dns" }
        )
        // Раздельное туннелирование
        val appsSummary = when (Prefs.perAppMode) {
            // Prefs.perAppMode is read directly, not through a screen state, so this summary
            // changes only when the card recomposes.
            1 -> "Выбранные приложения мимо VPN"
            // Any mode other than 1 or 2, including 0 or an unknown number, falls through to
            // "Выключено".
            2 -> "Только выбранные через VPN"
            else -> "Выключено"
        }
        // Unlike the dialog rows, this row navigates through the open callback with the "apps"
        // key.
        SettingRow(GIcons.apps, "Раздельное туннелирование", appsSummary,
            trailing = appsTrailing(p),
            onClick = { open("apps") }
        )
        // Gemini
        SwitchRow(GIcons.bolt, "Режим Gemini",
            "Домены Gemini и AI Studio через DNS-разблокировщик",
            checked = Prefs.gemini.value
        ) { Prefs.geminiEnabled = it; restartVpnIfActive(ctx); GloryWidgets.refresh(ctx) }
        // The subtitle takes the current GeminiDns entry's name and its first server. The first()
        // call throws if that entry has an empty server list.
        SettingRow(GIcons.dns, "DNS для Gemini",
            GeminiDns.current().let { "${it.name} · ${it.servers.first()}" },
            trailing = geminiTrailing(p),
            onClick = { dialogState.value = "gemini" }
        )
        // Блокировка рекламы
        SwitchRow(GIcons.block, "Блокировка рекламы",
            "Режет рекламу и трекеры на всех сайтах",
            checked = blockAdsState.value
        ) { enabled -> blockAdsState.value = enabled; Prefs.blockAds = enabled; restartVpnIfActive(ctx) }
        // Kill switch
        SwitchRow(GIcons.shield, "Kill switch",
            "Если VPN оборвётся — интернет блокируется, ничего не утечёт мимо",
            checked = killSwitchState.value
        ) { enabled -> killSwitchState.value = enabled; Prefs.killSwitch = enabled; restartVpnIfActive(ctx) }
        // Системная защита (настройки Android)
        SettingRow(GIcons.lock2, "Системная защита Android",
            "Включите «Постоянная VPN» и «Блокировать соединения без VPN» для Glory",
            trailing = systemProtectionTrailing(p),
            onClick = { openVpnSettings(ctx) }
        )
        // Автоподключение
        SwitchRow(Icons.Filled.PlayArrow, "Автоподключение",
            "Подключаться при запуске приложения",
            checked = autoConnectState.value
        ) { enabled -> autoConnectState.value = enabled; Prefs.autoConnect = enabled }
        // Скорость в уведомлении
        SwitchRow(Icons.Filled.Notifications, "Скорость в уведомлении", null, checked = notifSpeedState.value) { enabled ->
            notifSpeedState.value = enabled; Prefs.showSpeedInNotification = enabled
        }
    }

    /** Открывает системные настройки VPN; если не вышло, подсказывает путь тостом. */
    private fun openVpnSettings(ctx: Context) {
        // FLAG_ACTIVITY_NEW_TASK is needed when ctx is not an Activity. runCatching also swallows
        // failures such as no activity handling ACTION_VPN_SETTINGS, and the toast then shows the
        // manual path.
        runCatching { ctx.startActivity(Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { toast(ctx, "Откройте Настройки → Сеть → VPN") }
    }

    // Стрелки › в trailing-слоте строк карточки.
    private fun routingTrailing(p: GloryPalette): @Composable () -> Unit = { RoutingChevronIcon(p)() }
    /**
     * Like the routing helper, this returns a lambda that builds a fresh icon object from p and
     * invokes it each time the trailing slot composes.
     */
    private fun dnsTrailing(p: GloryPalette): @Composable () -> Unit = { DnsChevronIcon(p)() }
    /**
     * Same construction as the DNS arrow; the palette is captured when the card composes.
     */
    private fun appsTrailing(p: GloryPalette): @Composable () -> Unit = { AppsChevronIcon(p)() }
    /**
     * Builds the Gemini DNS row's arrow.
     */
    private fun geminiTrailing(p: GloryPalette): @Composable () -> Unit = { GeminiDnsChevronIcon(p)() }
    /**
     * Builds the arrow for the row that opens the system VPN settings.
     */
    private fun systemProtectionTrailing(p: GloryPalette): @Composable () -> Unit = { SystemProtectionChevronIcon(p)() }
}
