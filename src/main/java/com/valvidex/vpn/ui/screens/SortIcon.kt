/*
 * Draws the GIcons sort glyph in the palette's primary color.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.valvidex.vpn.ui.GIcons
import com.valvidex.vpn.ui.theme.GloryPalette

// Иконка сортировки.
class SortIcon(private val p: GloryPalette) {

    @Composable
    operator fun invoke(): Unit {
        // The content description labels this text-free icon for accessibility services.
        Icon(
            GIcons.sort,
            contentDescription = "Сортировка",
            tint = p.primary
        )
    }
}
