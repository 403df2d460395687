/*
 * Flips a package's membership in the shared selection, based on the checked state captured at
 * construction.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.runtime.MutableState

private class AppRowToggle(
    private val checked: Boolean,
    private val app: AppItem,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selected.value = if (checked) selected.value - app.pkg else selected.value + app.pkg
    }
}
