/*
 * Draws a fixed confirm caption tinted with the palette's primary color.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.valvidex.vpn.ui.theme.GloryPalette

// Подпись кнопки InputDialog — подтверждение ввода.
class InputDialogDoneLabel(private val p: GloryPalette) {

    /**
     * Needs a RowScope receiver, such as a button's content lambda.
     */
    @Composable
    operator fun RowScope.invoke(): Unit {
        Text("Готово", color = p.primary)
    }
}
