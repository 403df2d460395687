/*
 * Renders a gradient add button that, on click, sets the caller-owned sheet flag to true.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valvidex.vpn.ui.GradientButton

internal class AddServerButton(private val sheet: MutableState<Boolean>) {
    @Composable
    fun Content() {
        // The click only ever sets the flag to true, never back to false.
        GradientButton("Добавить", icon = Icons.Filled.Add, onClick = { sheet.value = true })
    }
}
