/*
 * Holds a display title plus a nullable icon and country.
 */
package com.valvidex.vpn.ui

data class ServerTitle(val icon: String?, val country: String?, val title: String)
