/*
 * Immutable value bundling an update's version, URL, text and force flag.
 */
package com.valvidex.vpn.net

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val text: String,
    val force: Boolean
)
