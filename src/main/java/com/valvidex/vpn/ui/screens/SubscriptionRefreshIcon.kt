/*
 * Draws a refresh icon in the palette's muted color, the same tint as the subscription delete
 * icon, with a content description that accessibility services announce.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.valvidex.vpn.ui.theme.GloryPalette

/**
 * Refresh icon shown in the subscription card.
 */
class SubscriptionRefreshIcon(private val palette: GloryPalette) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Filled.Refresh, "Обновить",
            tint = palette.muted,
        )
    }
}
