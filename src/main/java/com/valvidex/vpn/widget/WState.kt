/*
 * Snapshot of everything the widgets draw, built by readState. on, busy and title are computed
 * from state on each access, and online is -1 when the count should be hidden.
 */
package com.valvidex.vpn.widget

import com.valvidex.vpn.core.VpnState

/** Состояние для отрисовки виджета. */
data class WState(
    val state: VpnState,
    val server: String,
    val down: Long,
    val up: Long,
    val online: Int,
    val gemini: Boolean
) {
    val on get() = state == VpnState.CONNECTED
    val busy get() = state == VpnState.CONNECTING || state == VpnState.DISCONNECTING
    val title get() = when (state) {
        VpnState.CONNECTED -> "Защищено"
        VpnState.CONNECTING -> "Подключение…"
        VpnState.DISCONNECTING -> "Отключение…"
        VpnState.DISCONNECTED -> "Выключено"
    }
}
