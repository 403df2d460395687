package com.valvidex.vpn.ui.theme

import androidx.compose.ui.text.font.FontFamily

/**
 * Typeface choice. `family` may be null; `scale` defaults to 1.
 */
data class GloryFont(
    val id: String,
    val name: String,
    val family: FontFamily?,
    val scale: Float = 1f,
)
