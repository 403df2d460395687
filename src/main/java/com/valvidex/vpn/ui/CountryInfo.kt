package com.valvidex.vpn.ui

/**
 * Country code with map coordinates and alternative names.
 */
private class CountryInfo(val short: String?, val lat: Float, val lon: Float, val aliases: List<String>)
