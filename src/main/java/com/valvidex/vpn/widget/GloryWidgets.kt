package com.valvidex.vpn.widget

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.updateAll
import com.valvidex.vpn.GloryApp
import kotlinx.coroutines.launch

object GloryWidgets {

    /** Read by the widgets' content, so a running Glance session recomposes on refresh. */
    internal val tick = mutableIntStateOf(0)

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
                    tick.intValue++
                    SmallWidget().updateAll(ctx)
                    WideWidget().updateAll(ctx)
                }
            }
        }
    }
}
