package com.valvidex.vpn.data

/** Новые фоновые темы. */
val NEW_BACKGROUNDS = setOf(
    "mesh", "lava", "synth", "matrix",
    "northern", "galaxy", "snow", "fireflies", "silk", "bokeh",
    "waves", "rain", "warp", "orbits", "pulse", "bubbles",
)
