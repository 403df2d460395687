/*
 * Builds the suspend job that stores a server's ping in Repo: a testing marker first, then the
 * measured delay.
 */
package com.valvidex.vpn.ui.screens

import android.content.Context
import com.valvidex.vpn.core.Delay
import com.valvidex.vpn.data.PING_TESTING
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.data.ServerProfile
import kotlinx.coroutines.CoroutineScope

/**
 * Ping reads PING_TESTING while Delay.test runs, then holds the result.
 */
internal fun pingServerJob(server: ServerProfile, context: Context): suspend CoroutineScope.() -> Unit {
    return {
        Repo.setPing(server.id, PING_TESTING)
        // If Delay.test throws, this write is skipped and PING_TESTING stays stored.
        Repo.setPing(server.id, Delay.test(context, server))
    }
}
