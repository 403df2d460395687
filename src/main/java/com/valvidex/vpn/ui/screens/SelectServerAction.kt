/*
 * Builds the callback for choosing a server: it records the choice in Repo, restarts the VPN only
 * when the choice changed, and refreshes the widgets.
 */
package com.valvidex.vpn.ui.screens

import android.content.Context
import androidx.compose.runtime.State
import com.valvidex.vpn.core.VpnController
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.data.ServerProfile
import com.valvidex.vpn.widget.GloryWidgets

internal fun selectServerAction(
    server: ServerProfile,
    context: Context,
    selectedId: State<String>
): () -> Unit {
    return {
        // This is read before Repo.select, so it compares against the previous choice.
        val changed = server.id != selectedId.value
        Repo.select(server.id)
        if (changed) VpnController.restart(context)
        GloryWidgets.refresh(context)
    }
}
