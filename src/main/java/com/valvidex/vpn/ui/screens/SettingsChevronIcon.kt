/*
 * Draws a right-pointing arrow tinted with the palette's muted colour, for the trailing slot of
 * settings rows.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.valvidex.vpn.ui.theme.GloryPalette

/**
 * Стрелка › в цвете muted палитры для trailing-слота строк настроек.
 */
internal class SettingsChevronIcon(
    private val p: GloryPalette,
) {
    @Composable
    fun Content() {
        // A null content description marks the arrow as decorative, so accessibility services skip
        // it.
        Icon(Icons.Filled.KeyboardArrowRight, null,
            tint = p.muted)
    }
}
