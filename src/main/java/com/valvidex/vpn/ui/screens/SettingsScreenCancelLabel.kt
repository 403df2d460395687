/*
 * Shows the Russian cancel text in the palette's muted color. Content is a RowScope extension, so
 * it can only be called inside a Row-scoped block.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valvidex.vpn.ui.theme.GloryPalette

internal class SettingsScreenCancelLabel(
    private val p: GloryPalette,
) {
    @Composable
    fun RowScope.Content() {
        Text("Отмена", color = p.muted)
    }
}
