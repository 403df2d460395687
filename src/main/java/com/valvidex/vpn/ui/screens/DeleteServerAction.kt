/*
 * Returns a callback that deletes this server from Repo by its id.
 */
package com.valvidex.vpn.ui.screens

import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.data.ServerProfile

internal fun deleteServerAction(server: ServerProfile): () -> Unit {
    return { Repo.delete(server.id) }
}
