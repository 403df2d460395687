/*
 * Adds a trimmed subscription URL through Repo and toasts the added count or the error message,
 * with busy held true meanwhile.
 */
package com.valvidex.vpn.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.ui.toast

suspend fun importSubscription(url: String, busy: MutableState<Boolean>, context: Context) {
    busy.value = true
    Repo.addSubscription(url.trim())
        .onSuccess { count -> toast(context, "Добавлено серверов: $count") }
        .onFailure { e -> toast(context, e.message ?: "Ошибка") }
    // The flag is reset after either outcome.
    busy.value = false
}
