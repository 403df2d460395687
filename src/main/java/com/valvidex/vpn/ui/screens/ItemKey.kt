/*
 * Maps a list index to the key of that item.
 */
package com.valvidex.vpn.ui.screens

private class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
