/*
 * Builds the settings rows for channel, support and about. The channel and support rows appear
 * only when their State holds a non-blank string, and each opens that string through openUrl. The
 * about row is always shown and calls the open callback with "about". Reading the State values
 * during composition means a change between blank and filled adds or removes the matching row on
 * recomposition.
 */
package com.valvidex.vpn.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.valvidex.vpn.ui.GIcons
import com.valvidex.vpn.ui.SettingRow
import com.valvidex.vpn.ui.openUrl
import com.valvidex.vpn.ui.theme.GloryPalette

internal class SettingsScreenTelegramRows(
    private val ctx: Context,
    private val channelState: State<String>,
    private val supportState: State<String>,
    private val open: (String) -> Unit,
    private val p: GloryPalette,
) {
    @Composable
    fun ColumnScope.Content() {
        if (channelState.value.isNotBlank()) {
            // The remember key is the State object, not its text. Because the lambda reads
            // channelState.value at click time, it still opens the latest value without being
            // rebuilt.
            val onOpenChannel = remember(ctx, channelState) { { openUrl(ctx, channelState.value) } }
            SettingRow(GIcons.telegram, "Наш канал", "Новости и ключи", onClick = onOpenChannel)
        }
        if (supportState.value.isNotBlank()) {
            // Follows the same pattern as the channel row: it is keyed on the State object and
            // reads the value lazily when tapped.
            val onOpenSupport =
                remember(
                    ctx,
                    supportState,
                ) { { openUrl(ctx, supportState.value) } }
            SettingRow(GIcons.telegram, "Поддержка", "Напишите нам в Telegram", onClick = onOpenSupport)
        }
        // A fresh holder is created on every recomposition. It carries only the palette for the
        // trailing arrow.
        val infoIcon = SettingsScreenInfoArrowIcon(p)
        // The lambda is recreated only when the open callback changes identity.
        val onOpenAbout = remember(open) { { open("about") } }
        SettingRow(
            Icons.Filled.Info,
            "О приложении",
            null,
            trailing = { infoIcon.Content() },
            onClick = onOpenAbout,
        )
    }
}
