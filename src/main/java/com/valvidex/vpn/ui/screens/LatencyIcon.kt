/*
 * Draws the GIcons speed glyph in the palette's primary color.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.valvidex.vpn.ui.GIcons
import com.valvidex.vpn.ui.theme.GloryPalette

// Иконка теста задержки.
class LatencyIcon(private val p: GloryPalette) {

    @Composable
    operator fun invoke(): Unit {
        // contentDescription labels the icon for accessibility services, as it carries no text.
        Icon(
            GIcons.speed,
            contentDescription = "Тест задержки",
            tint = p.primary
        )
    }
}
