/*
 * Shows the Russian reset text in the palette's danger color. As a RowScope extension, Content is
 * callable only within a Row-scoped block.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valvidex.vpn.ui.theme.GloryPalette

internal class SettingsScreenResetLabel(
    private val p: GloryPalette,
) {
    @Composable
    fun RowScope.Content() {
        Text("Сбросить", color = p.danger)
    }
}
