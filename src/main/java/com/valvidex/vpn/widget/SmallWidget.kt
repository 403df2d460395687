package com.valvidex.vpn.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent

/** Малый виджет 2x1: кнопка питания, статус и сервер. */
class SmallWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // updateAll alone does not recompose a running session; this read does.
            GloryWidgets.tick.intValue
            SmallContent(readState())
        }
    }
}
