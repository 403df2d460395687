/*
 * Because invoke is declared as a RowScope extension, it can only be called inside a Row, where it
 * draws the fixed label in the palette's primary color.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valvidex.vpn.ui.theme.GloryPalette

/**
 * "Поддержка" text button label in the subscription card.
 */
class SubscriptionSupportLabel(private val palette: GloryPalette) {
    @Composable
    fun RowScope.invoke() {
        Text("Поддержка", color = palette.primary)
    }
}
