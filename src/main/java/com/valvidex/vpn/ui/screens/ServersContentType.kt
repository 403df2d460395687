/*
 * Maps a list index to the content type of that item.
 */
package com.valvidex.vpn.ui.screens

fun <T> ServersContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? = {
    contentType.invoke(items[it])
}
