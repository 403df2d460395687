package com.valvidex.vpn.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * UI style. A material plus geometry, typography and layout flags.
 */
data class UiStyle(
    val id: String,
    val name: String,
    val description: String,
    val material: Material,
    // Geometry & density.
    val radius: Dp,                  // corner radius
    val blur: Dp = 0.dp,             // backdrop blur
    val tint: Float = 1f,
    val rim: Float = 0f,             // 0 = none
    val sheen: Boolean = false,
    val borderWidth: Dp = 1.dp,
    // Typography.
    val font: FontFamily = FontFamily.Default,
    /** Uppercase title treatment. */
    val upperTitles: Boolean = false,
    /** Floating dock vs. a flat bottom bar. */
    val floatingNav: Boolean = true,
    /** Full pill vs. tighter corners for buttons. */
    val pillButtons: Boolean = true,
) {
    /**
     * True for GRADIENT as well as GLASS; NEON, BRUTAL, NEUMORPH, OUTLINE and SOLID give false. It
     * is read from material each time, so copy() with another material changes it.
     */
    val isGlass: Boolean get() = material == Material.GLASS || material == Material.GRADIENT
}
