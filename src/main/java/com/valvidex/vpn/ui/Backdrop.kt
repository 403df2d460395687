/*
 * Holds an id with observable time and screen-size state, plus an optional blurred graphics layer.
 */
package com.valvidex.vpn.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * The blurred layer is null unless one is passed in.
 */
class Backdrop(
    val id: String,
    val time: State<Float>,
    val screen: State<Size>,
    val blurred: GraphicsLayer? = null,
)
