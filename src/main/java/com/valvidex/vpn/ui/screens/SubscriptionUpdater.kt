package com.valvidex.vpn.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.ui.toast

// Обновляет все подписки и показывает toast с количеством загруженных серверов.
class SubscriptionUpdater(
    private val ctx: Context,
    private val busy: MutableState<Boolean>
) {

    suspend fun run(): Unit {
        // Set before the suspending call so the UI shows progress for the whole update.
        busy.value = true
        val n = Repo.updateAllSubs()
        // Cleared before the toast, once the server count is known.
        busy.value = false
        ctx.toast("Подписки обновлены: $n серверов")
    }
}
