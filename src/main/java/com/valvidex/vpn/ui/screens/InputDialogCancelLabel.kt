/*
 * Draws a fixed cancel caption in the palette's muted color.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.valvidex.vpn.ui.theme.GloryPalette

// Подпись кнопки InputDialog — отмена ввода.
class InputDialogCancelLabel(private val p: GloryPalette) {

    /**
     * As a RowScope extension, it can only be called inside a row's content.
     */
    @Composable
    operator fun RowScope.invoke(): Unit {
        Text("Отмена", color = p.muted)
    }
}
