/*
 * Maps a list index to the key of that item.
 */
package com.valvidex.vpn.ui.screens

fun <T> ServersItemKey(key: (T) -> Any, items: List<T>): (Int) -> Any = {
    key.invoke(items[it])
}
