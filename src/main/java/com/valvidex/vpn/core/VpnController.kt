/*
 * Holds app-wide connection state as StateFlows and turns start, stop, restart and bypass requests
 * into Intents carrying action strings for GloryVpnService. Starts go through
 * startForegroundService, while stop, restart and stopBypass use startService. The flows are
 * public and mutable, so any code can both watch and set them.
 */
package com.valvidex.vpn.core

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow

object VpnController {
    val state = MutableStateFlow(VpnState.DISCONNECTED)
    val error = MutableStateFlow<String?>(null)

    val connectedSince = MutableStateFlow(0L)
    val serverName = MutableStateFlow("")
    val upSpeed = MutableStateFlow(0L)
    val downSpeed = MutableStateFlow(0L)
    val sessionUp = MutableStateFlow(0L)
    val sessionDown = MutableStateFlow(0L)
    val history = MutableStateFlow<List<Pair<Long, Long>>>(emptyList())
    /** Признак блокировки; сбрасывается при остановке. */
    val blocked = MutableStateFlow(false)

    /** Режим bypass активен. */
    val bypass = MutableStateFlow(false)

    fun startBypass(ctx: Context) {
        // Android requires a service started this way to call startForeground shortly afterwards.
        ctx.startForegroundService(Intent(ctx, GloryVpnService::class.java).setAction("com.valvidex.vpn.START_BYPASS"))
    }

    fun stopBypass(ctx: Context) {
        // Sends nothing unless bypass is flagged active.
        if (bypass.value) {
            ctx.startService(Intent(ctx, GloryVpnService::class.java).setAction("com.valvidex.vpn.STOP_BYPASS"))
        }
    }

    /**
     * DISCONNECTING and DISCONNECTED both count as inactive.
     */
    val isActive get() = state.value == VpnState.CONNECTED || state.value == VpnState.CONNECTING

    fun start(ctx: Context) {
        // Clears the previous error before a new attempt.
        error.value = null
        ctx.startForegroundService(Intent(ctx, GloryVpnService::class.java).setAction("com.valvidex.vpn.START"))
    }

    fun stop(ctx: Context) {
        blocked.value = false
        ctx.startService(Intent(ctx, GloryVpnService::class.java).setAction("com.valvidex.vpn.STOP"))
    }

    fun restart(ctx: Context) {
        // Does nothing unless the state is connecting or connected.
        if (isActive) ctx.startService(Intent(ctx, GloryVpnService::class.java).setAction("com.valvidex.vpn.RESTART"))
    }
}
