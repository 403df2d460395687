/*
 * Pairs a title string with a vector icon image.
 */
package com.valvidex.vpn.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tab(val title: String, val icon: ImageVector)
