/*
 * Draws the delete icon for the subscription card, tinted with the palette's muted color and
 * carrying a content description for accessibility services.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.valvidex.vpn.ui.theme.GloryPalette

class SubscriptionDeleteIcon(private val palette: GloryPalette) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Filled.Delete, "Удалить",
            tint = palette.muted,
        )
    }
}
