/*
 * Draws the Material filled Refresh icon in the palette's primary color.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.valvidex.vpn.ui.theme.GloryPalette

// Иконка обновления.
class RefreshIcon(private val p: GloryPalette) {

    /**
     * The operator invoke lets the instance be called like a composable, as refreshIcon().
     */
    @Composable
    operator fun invoke(): Unit {
        Icon(
            Icons.Filled.Refresh,
            contentDescription = "Обновить",
            tint = p.primary
        )
    }
}
