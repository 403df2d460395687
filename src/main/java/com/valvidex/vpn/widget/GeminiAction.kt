/*
 * Handles a tap on the Gemini chip in the wide widget: flips the stored Prefs.geminiEnabled flag,
 * restarts the VPN through VpnController, then asks GloryWidgets to redraw so the chip shows the
 * new value.
 */
package com.valvidex.vpn.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.valvidex.vpn.core.VpnController
import com.valvidex.vpn.data.Prefs

/** Тумблер Gemini: переключить настройку и перезапустить VPN. */
class GeminiAction : ActionCallback {

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        Prefs.geminiEnabled = !Prefs.geminiEnabled
        VpnController.restart(context)
        GloryWidgets.refresh(context)
    }
}
