package com.valvidex.vpn.ui.screens

import android.content.pm.PackageManager
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

// Renders an installed app's launcher icon as a 96x96 bitmap; any failure yields null.
fun loadAppIcon(manager: PackageManager, pkg: String): ImageBitmap? =
    runCatching { manager.getApplicationIcon(pkg).toBitmap(96, 96).asImageBitmap() }.getOrNull()
