/*
 * Renders one entry of the lazy servers list: the profile at the given index becomes a ServerRow,
 * with its selected flag from comparing ids against the shared selected-id state and its callbacks
 * built from that profile and the held context, scope and rename state.
 */
package com.valvidex.vpn.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.ServerProfile
import kotlinx.coroutines.CoroutineScope

/**
 * Item content for the servers list `items()` call: one [ServerRow] per
 * profile, animated when animations are enabled in [Prefs].
 */
class ServerItemContent(
    private val items: List<ServerProfile>,
    private val selectedIdState: State<String>,
    private val ctx: Context,
    private val coroutineScope: CoroutineScope,
    private val renameTargetState: MutableState<ServerProfile?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the items() count must match this list's size.
        val s = items[index]
        // animateItem is only reachable on LazyItemScope, hence with(scope); with the preference
        // off, reordering and removal happen without animation.
        val placementModifier = if (Prefs.animations.value) with(scope) { Modifier.animateItem() } else Modifier
        Box(modifier = placementModifier, contentAlignment = Alignment.TopStart) {
            // Reading selectedIdState.value here recomposes the row whenever the selection
            // changes.
            val selected = s.id == selectedIdState.value
            // The remember keys rebuild each callback only when its inputs change, so an unchanged
            // row keeps receiving the same lambda instances.
            val onSelect = remember(s, selectedIdState, ctx) {
                selectServerAction(s, ctx, selectedIdState)
            }
            val onPing = remember(coroutineScope, s, ctx) {
                pingAction(coroutineScope, s, ctx)
            }
            val onRename = remember(s) {
                renameAction(s, renameTargetState)
            }
            val onCopy = remember(ctx, s) { copyLinkAction(ctx, s) }
            val onShare = remember(ctx, s) { shareLinkAction(ctx, s) }
            val onDelete = remember(s) { deleteServerAction(s) }
            ServerRow(s = s, selected = selected, onClick = onSelect, onPing = onPing, onRename = onRename, onCopy = onCopy, onShare = onShare, onDelete = onDelete)
        }
    }
}
