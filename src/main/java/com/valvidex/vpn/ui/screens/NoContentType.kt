/*
 * Content-type function that returns null for every item.
 */
package com.valvidex.vpn.ui.screens

private object NoContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
