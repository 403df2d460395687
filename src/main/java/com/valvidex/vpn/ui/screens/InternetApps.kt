/*
 * Lists installed packages that request INTERNET, other than this app, as label-sorted AppItems;
 * packages with no permission list or no ApplicationInfo are dropped.
 */
package com.valvidex.vpn.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

// All apps that declare INTERNET, excluding this app.
internal fun loadInternetApps(pm: PackageManager, ctx: Context): List<AppItem> =
    pm.getInstalledPackages(PackageManager.GET_PERMISSIONS).asSequence().filter { pi ->
            pi.packageName != ctx.packageName && pi.requestedPermissions?.contains(Manifest.permission.INTERNET) == true
        }.mapNotNull { pi ->
            val ai = pi.applicationInfo ?: return@mapNotNull null
            // The system flag is the FLAG_SYSTEM bit; sorting lowercases labels so order ignores
            // case.
            AppItem(pi.packageName, ai.loadLabel(pm).toString(),
                ai.flags and ApplicationInfo.FLAG_SYSTEM != 0)
        }.sortedBy { it.label.lowercase() }.toList()
