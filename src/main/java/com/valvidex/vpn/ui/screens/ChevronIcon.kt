/*
 * Draws a right-pointing arrow icon tinted with the palette's muted color.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.valvidex.vpn.ui.theme.GloryPalette

internal class ChevronIcon(private val p: GloryPalette) {
    @Composable
    operator fun invoke() {
        // With a null contentDescription, accessibility services treat the icon as decorative and
        // skip it.
        Icon(
            imageVector = Icons.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = p.muted,
        )
    }
}
