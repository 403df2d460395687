/*
 * Returns a callback that stores this server in the shared renameTarget state, for whoever reads
 * it.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.runtime.MutableState
import com.valvidex.vpn.data.ServerProfile

internal fun renameAction(server: ServerProfile, renameTarget: MutableState<ServerProfile?>): () -> Unit {
    return { renameTarget.value = server }
}
