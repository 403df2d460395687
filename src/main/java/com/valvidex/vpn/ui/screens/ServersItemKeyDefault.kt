/*
 * A key function that ignores its argument and always returns null.
 */
package com.valvidex.vpn.ui.screens

val ServersItemKeyDefault: (Any?) -> Any? = { null }
