/*
 * On dispose, saves the per-app mode and package selection to Prefs, restarting the VPN only when
 * either differs from what was stored.
 */
package com.valvidex.vpn.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valvidex.vpn.core.VpnController
import com.valvidex.vpn.data.Prefs

internal class PerAppDisposable(
    private val ctx: Context,
    private val mode: MutableIntState,
    private val selected: MutableState<Set<String>>,
) : DisposableEffectResult {
    override fun dispose() {
        // Compared before the writes below; afterwards both would always match.
        val changed = Prefs.perAppMode != mode.intValue || Prefs.perAppList != selected.value
        Prefs.perAppMode = mode.intValue
        Prefs.perAppList = selected.value
        if (changed) VpnController.restart(ctx)
    }
}
