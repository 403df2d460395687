/*
 * Draws a right-pointing chevron tinted with the muted colour of the palette passed in at
 * construction.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.valvidex.vpn.ui.theme.GloryPalette

internal class DnsChevronIcon(
    private val palette: GloryPalette,
) {
    @Composable
    operator fun invoke() {
        // With no content description, accessibility services treat the arrow as decoration.
        Icon(Icons.Filled.KeyboardArrowRight, null, tint = palette.muted)
    }
}
