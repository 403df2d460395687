/*
 * Returns a callback that starts a ping of one server in the supplied scope.
 */
package com.valvidex.vpn.ui.screens

import android.content.Context
import com.valvidex.vpn.data.ServerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each call launches a separate coroutine and runs the job with that coroutine as receiver.
 */
internal fun pingAction(scope: CoroutineScope, server: ServerProfile, context: Context): () -> Unit = {
    scope.launch { pingServerJob(server, context)(this) }
}
