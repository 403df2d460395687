/*
 * Groups a network type, its icon and an IP address.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

private data class NetInfo(
    val type: String,
    val icon: ImageVector,
    val ip: String
)
