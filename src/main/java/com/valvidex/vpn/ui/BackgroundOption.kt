package com.valvidex.vpn.ui

/**
 * One live background choice: id for Prefs and drawing, name for the picker.
 */
data class BackgroundOption(val id: String, val name: String)
