/*
 * Renders GloryNavBar from a tab list and an integer state. TabBarContent reads the state so the
 * bar recomposes when it changes, and a selection writes the tapped index back.
 */
package com.valvidex.vpn.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

private class TabBarContent(
    private val tabs: List<Tab>,
    private val tabState: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val selected = tabState.intValue
        GloryNavBar(
            tabs = tabs,
            selected = selected,
            onSelect = { i -> tabState.intValue = i },
        )
    }
}

@Composable
internal fun GloryRootTabBar(tabs: List<Tab>, tabState: MutableIntState) = TabBarContent(tabs, tabState)()
