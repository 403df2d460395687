/*
 * Builds two settings rows. The first shows the selected subscription client and requests its
 * picker. The second shows the device HWID and copies it on tap. The client is read from
 * subClientState as an index into SubClient.options. Opening the picker only writes the key
 * "client" into dialogState, leaving the display to whatever observes that state.
 */
package com.valvidex.vpn.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.net.SubClient
import com.valvidex.vpn.ui.GIcons
import com.valvidex.vpn.ui.SettingRow
import com.valvidex.vpn.ui.copyText
import com.valvidex.vpn.ui.theme.GloryPalette

internal class SettingsScreenRows(
    private val ctx: Context,
    private val subClientState: MutableIntState,
    private val p: GloryPalette,
    private val dialogState: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // An out-of-range index falls back to the first client option
        val (_,
            clientName) = SubClient.options
            .getOrElse(subClientState.intValue) { SubClient.options.first() }
        // Unkeyed remember keeps one lambda across recompositions. That is enough because it
        // captures the dialogState object, not a value.
        val onOpenClient = remember { { dialogState.value = "client" } }
        SettingRow(
            GIcons.cloud,
            "Клиент для подписок",
            clientName,
            trailing = { SettingsChevronIcon(p).Content() },
            onClick = onOpenClient,
        )
        // The lambda reads Prefs.hwid when tapped, not when built. It is rebuilt only if ctx
        // changes.
        val onCopyHwid = remember(ctx) { { copyText(ctx, Prefs.hwid) } }
        SettingRow(
            GIcons.shield,
            "HWID устройства",
            Prefs.hwid + " · нажмите, чтобы скопировать",
            onClick = onCopyHwid,
        )
    }
}
