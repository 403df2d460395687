/*
 * Renders a fixed close label in the palette's primary colour, for use inside a dialog's row of
 * buttons.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valvidex.vpn.ui.theme.GloryPalette

internal class SettingsScreenChoiceDialogCloseText(
    private val palette: GloryPalette,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The label text is hard-coded here rather than read from resources.
        Text("Закрыть", color = palette.primary)
    }
}
