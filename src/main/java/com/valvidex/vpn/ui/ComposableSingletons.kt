package com.valvidex.vpn.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

/**
 * A single object, so each lambda instance is created once and shared.
 */
internal object ComposableSingletons {
    // Content of the animated visibility block: shows the splash screen.
    val splashContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        Splash()
    }
}
