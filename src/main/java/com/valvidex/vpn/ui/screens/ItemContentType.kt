/*
 * Maps a list index to its item's content type.
 */
package com.valvidex.vpn.ui.screens

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
