/*
 * Sets ipLoading and stores the result of checkIp, which is told whether the VPN is currently
 * connected. It then clears the flag.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valvidex.vpn.core.VpnState

internal suspend fun refreshIpInfo(
    ipLoading: MutableState<Boolean>,
    vpnState: State<VpnState>,
    ipInfo: MutableState<String?>,
) {
    ipLoading.value = true
    ipInfo.value = checkIp(vpnState.value == VpnState.CONNECTED)
    // This line runs only when checkIp returns normally. An exception leaves ipLoading true.
    ipLoading.value = false
}
