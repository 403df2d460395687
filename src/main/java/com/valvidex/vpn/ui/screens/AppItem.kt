/*
 * Describes an app by package name, label and system-app flag.
 */
package com.valvidex.vpn.ui.screens

internal data class AppItem(val pkg: String, val label: String, val system: Boolean)
