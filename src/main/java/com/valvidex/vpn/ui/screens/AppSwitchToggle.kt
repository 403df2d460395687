/*
 * Sets a package's membership in the shared selection to the switch's new checked value; repeated
 * calls are harmless.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.runtime.MutableState

private class AppSwitchToggle(
    private val app: AppItem,
    private val selected: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selected.value = if (checked) selected.value + app.pkg else selected.value - app.pkg
    }
}
