/*
 * Quick Settings tile that toggles the VPN through VpnController on tap and mirrors its state on
 * the tile. Each listening start and each click ends in update(), which reads
 * VpnController.isActive, state and serverName to set the tile's state, label and subtitle. When
 * VpnService.prepare returns an intent, meaning consent is still missing, the tap opens
 * MainActivity instead of starting the tunnel.
 */
package com.valvidex.vpn.core

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.valvidex.vpn.ui.MainActivity

/**
 * Plaque de réglages rapides (Quick Settings) : connexion VPN en un tap.
 * Si une autorisation VPN est nécessaire, ouvre l'application ;
 * sinon pilote le service directement.
 */
class GloryTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        update()
    }

    override fun onClick() {
        super.onClick()
        if (VpnController.isActive) {
            VpnController.stop(this)
        } else if (VpnService.prepare(this) == null) {
            VpnController.start(this)
        } else {
            // Autorisation requise : il faut passer par l'application.
            val open = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // From API 34 the PendingIntent overload is used, since the Intent overload is
            // deprecated there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(
                    PendingIntent.getActivity(
                        this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(open)
            }
        }
        update()
    }

    private fun update() {
        // qsTile can be null, in which case the refresh is simply skipped.
        val tile = qsTile ?: return
        tile.state = if (VpnController.isActive) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = "Glory VPN"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = when (VpnController.state.value) {
                VpnState.CONNECTED -> VpnController.serverName.value
                VpnState.CONNECTING -> ""
                else -> ""
            }
        }
        tile.updateTile()
    }
}
