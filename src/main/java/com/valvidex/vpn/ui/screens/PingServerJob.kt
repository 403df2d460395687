package com.valvidex.vpn.ui.screens

import android.content.Context
import com.valvidex.vpn.core.Delay
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.data.ServerProfile
import kotlinx.coroutines.CoroutineScope

/**
 * Ping reads -2 while Delay.test runs, then holds the result narrowed to Int.
 */
internal fun pingServerJob(server: ServerProfile, context: Context): suspend CoroutineScope.() -> Unit {
    return {
        Repo.setPing(server.id, -2)
        val p = Delay.test(context, server).toInt()
        Repo.setPing(server.id, p)
    }
}
