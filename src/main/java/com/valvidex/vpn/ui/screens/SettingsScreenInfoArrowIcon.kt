/*
 * Renders the muted right-arrow that SettingsScreenTelegramRows places as the trailing element of
 * its about row.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.valvidex.vpn.ui.theme.GloryPalette

internal class SettingsScreenInfoArrowIcon(
    private val p: GloryPalette,
) {
    @Composable
    fun Content() {
        // Passing null as the content description leaves the icon silent for accessibility
        // services.
        Icon(Icons.Filled.KeyboardArrowRight, null, tint = p.muted)
    }
}
