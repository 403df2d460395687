package com.valvidex.vpn.widget

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.valvidex.vpn.core.VpnController
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.ui.MainActivity

/**
 * Тап по виджету: активный VPN останавливается; если сервер выбран и доступ к VPN
 * уже выдан — VPN запускается; иначе открывается MainActivity.
 */
class ToggleVpnAction : ActionCallback {

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        if (VpnController.isActive) {
            VpnController.stop(context)
        } else if (Repo.selected() != null && VpnService.prepare(context) == null) {
            VpnController.start(context)
        } else {
            // NEW_TASK is required because this context is not an Activity.
            context.startActivity(
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        // Runs on every branch.
        GloryWidgets.refresh(context)
    }
}
