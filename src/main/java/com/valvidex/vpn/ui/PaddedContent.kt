/*
 * Shows one of four screens chosen by an integer tab index, inside the caller's padding, and
 * animates each change of index. GloryRootBody builds a PaddedContent and invokes it, and invoke
 * wraps an AnimatedContent keyed on the index in a padded Box. Screen callbacks write back into
 * the passed states, so Home's servers action moves to tab 1 and Settings stores a page id.
 */
package com.valvidex.vpn.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.valvidex.vpn.ui.screens.HomeScreen
import com.valvidex.vpn.ui.screens.ServersScreen
import com.valvidex.vpn.ui.screens.SettingsScreen
import com.valvidex.vpn.ui.screens.StatsScreen

private class PaddedContent(
    private val anim: Boolean,
    private val tabState: MutableIntState,
    private val activity: MainActivity,
    private val pageState: MutableState<String?>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(pad: PaddingValues) {
        Box(Modifier.padding(pad)) {
            // With anim on, going from tab 0 to tab 2 in a 1000 px wide box gives dir 1: the new
            // screen enters from 200 px to the right while the old one leaves toward 200 px to the
            // left.
            AnimatedContent(
                targetState = tabState.intValue,
                transitionSpec = {
                    if (!anim) {
                        // Without anim there is only a short crossfade and no sideways movement.
                        fadeIn(tween(120)) togetherWith fadeOut(tween(90))
                    } else {
                        // Slide toward the side of the newly selected tab, by a fifth of the width.
                        val dir = if (targetState > initialState) 1 else -1
                        (slideInHorizontally(
                            animationSpec = tween(280),
                        ) { dir * it / 5 } + fadeIn(tween(240)))
                            .togetherWith(
                                slideOutHorizontally(
                                    animationSpec = tween(240),
                                ) { -dir * it / 5 } + fadeOut(tween(160)),
                            )
                    }
                },
                label = "tab",
            ) { t ->
                when (t) {
                    // Setting tab 1 here goes through the same transition as tapping the tab.
                    0 -> HomeScreen(
                        onToggleVpn = { activity.toggleVpn() },
                        onOpenServers = { tabState.intValue = 1 },
                        onToggleDpi = { activity.toggleDpi() },
                    )
                    1 -> ServersScreen()
                    // Any other index, negatives included, shows SettingsScreen.
                    2 -> StatsScreen()
                    else -> SettingsScreen(
                        open = { id -> pageState.value = id },
                    )
                }
            }
        }
    }
}

/**
 * A new PaddedContent is built on each call and invoked at once.
 */
@Composable
internal fun GloryRootBody(anim: Boolean, tabState: MutableIntState, activity: MainActivity, pageState: MutableState<String?>, pad: PaddingValues) =
    PaddedContent(anim, tabState, activity, pageState)(pad)
