package com.valvidex.vpn.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent

/** Широкий виджет 4x1: статус, сервер, скорости, онлайн, питание и Gemini. */
class WideWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // updateAll alone does not recompose a running session; this read does.
            GloryWidgets.tick.intValue
            WideContent(readState())
        }
    }
}
