/*
 * Refreshes one subscription through Repo, raising the busy flag around the call and toasting the
 * success value or the failure message.
 */
package com.valvidex.vpn.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.data.Subscription
import com.valvidex.vpn.ui.toast

internal class UpdateSubscriptionAction(
    private val subscription: Subscription,
    private val busy: MutableState<Boolean>,
    private val context: Context,
) {
    suspend operator fun invoke() {
        busy.value = true
        Repo.updateSubscription(subscription).onSuccess { context.toast("Обновлено: $it") }
            .onFailure { context.toast(it.message ?: "Ошибка") }
        // The flag is cleared after the toast on both the success and failure paths.
        busy.value = false
    }
}
