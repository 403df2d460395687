/*
 * Renders a right-pointing arrow icon tinted with the muted color of the supplied GloryPalette.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.valvidex.vpn.ui.theme.GloryPalette

internal class SettingsScreenArrowIcon(
    private val p: GloryPalette,
) {
    @Composable
    fun Content() {
        // A null content description makes screen readers treat the arrow as decorative.
        Icon(Icons.Filled.KeyboardArrowRight, null, tint = p.muted)
    }
}
