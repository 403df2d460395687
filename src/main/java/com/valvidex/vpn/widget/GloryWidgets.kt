package com.valvidex.vpn.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.updateAll
import com.valvidex.vpn.GloryApp
import kotlinx.coroutines.launch

object GloryWidgets {

    /**
     * Returns at once: the update runs later on appScope, so callers can't wait for it.
     */
    fun refresh(ctx: Context, onlyIfPlaced: Boolean = false) {
        GloryApp.appScope.launch {
            // Any failure in the widget update is caught and dropped.
            runCatching {
                // Проверка наличия виджетов на экране выполняется только при onlyIfPlaced
                val placed = !onlyIfPlaced || GlanceAppWidgetManager(ctx).let { manager ->
                    manager.getGlanceIds(SmallWidget::class.java).isNotEmpty() ||
                        manager.getGlanceIds(WideWidget::class.java).isNotEmpty()
                }
                // With onlyIfPlaced, nothing is updated unless a small or wide widget is placed.
                if (placed) {
                    SmallWidget().updateAll(ctx)
                    WideWidget().updateAll(ctx)
                }
            }
        }
    }
}
