package com.valvidex.vpn.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * A color theme.
 */
data class GloryPalette(
    val id: String,
    val name: String,
    val dark: Boolean,
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val primary: Color,
    val secondary: Color,
    /** Gradient stops used by [brush]. */
    val gradient: List<Color>,
    val text: Color = if (dark) Color(0xFFF5F3FA) else Color(0xFF17131F),
    val muted: Color = if (dark) Color(0xFFA39FB5) else Color(0xFF6B6578),
    val success: Color = Color(0xFF34D399),
    val danger: Color = Color(0xFFFF5370),
    val warning: Color = Color(0xFFFFB547),
) {
    /** Linear gradient through all [gradient] stops. */
    val brush: Brush get() = Brush.linearGradient(gradient)
    /** Hairline: faint white on dark palettes, faint black on light ones. */
    val border: Color get() = if (dark) Color.White.copy(alpha = 0.07f) else Color.Black.copy(alpha = 0.06f)
    /** Text on a primary fill — dark on bright primaries, white otherwise. */
    val onPrimary: Color get() = if (primary.luminance() > 0.45f) Color(0xFF15111C) else Color.White
}
