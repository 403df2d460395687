package com.valvidex.vpn.ui

/**
 * Country code with map coordinates and alternative names.
 */
internal class CountryInfo(val short: String?, val lat: Float, val lon: Float, val aliases: List<String>)
