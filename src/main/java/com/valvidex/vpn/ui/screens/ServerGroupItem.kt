/*
 * Adds one header row for a server group to a lazy list. A group with a subscription gets a card
 * with toggle, refresh and delete callbacks. A group with a null subscription gets a plain header
 * with only a toggle. Both show the number of servers in the list and the collapsed flag.
 */
package com.valvidex.vpn.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.data.ServerProfile
import com.valvidex.vpn.data.Subscription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun LazyListScope.serverGroupItem(
    subscription: Subscription?,
    list: List<ServerProfile>,
    collapsed: Boolean,
    gid: String,
    scope: CoroutineScope,
    context: Context,
    busy: MutableState<Boolean>
) {
    // The h_ prefix plus the group id gives each group's header a stable key.
    item(key = "h_$gid") {
        if (subscription != null) {
            // Keyed on gid, so the same lambda is reused until the group id changes.
            val toggle: () -> Unit = remember(gid) { { Prefs.toggleGroup(gid) } }
            // Refresh launches the subscription update in the passed scope and shares busy with
            // it.
            val refresh: () -> Unit = remember(scope, subscription, context) { { scope.launch { UpdateSubscriptionAction(subscription, busy, context)() } } }
            val delete: () -> Unit = remember(subscription) { { Repo.deleteSubscription(subscription.id) } }
            SubscriptionCard(subscription, list.size, collapsed, toggle, refresh, delete)
        } else {
            // Servers without a subscription still collapse by their gid through Prefs.
            val toggle: () -> Unit = remember(gid) { { Prefs.toggleGroup(gid) } }
            GroupHeader("Мои серверы", list.size, collapsed, toggle)
        }
    }
}
