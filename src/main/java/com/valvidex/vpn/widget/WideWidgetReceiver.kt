/*
 * Receiver that connects the system's app-widget broadcasts to a WideWidget instance through
 * Glance.
 */
package com.valvidex.vpn.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class WideWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = WideWidget()
}
