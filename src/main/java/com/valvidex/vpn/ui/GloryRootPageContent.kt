/*
 * Chooses what the root area renders for a page key: one of four full-screen sub-pages, or the
 * main scaffold with a tab bar and body. The page and tab state holders are also passed to the tab
 * bar and body, so the open page and the selected tab live outside this class. Each sub-page's
 * back action clears the page state.
 */
package com.valvidex.vpn.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.valvidex.vpn.ui.screens.AboutScreen
import com.valvidex.vpn.ui.screens.AppearanceScreen
import com.valvidex.vpn.ui.screens.AppsScreen
import com.valvidex.vpn.ui.screens.LogsScreen
import com.valvidex.vpn.ui.theme.GloryPalette

/**
 * Called like a function with a page key; the palette only sets the scaffold's content color.
 */
internal class GloryRootPageContent(
    private val pageState: MutableState<String?>,
    private val p: GloryPalette,
    private val tabs: List<Tab>,
    private val tabState: MutableIntState,
    private val anim: Boolean,
    private val activity: MainActivity,
) {
    // Shows the open sub-page; back clears it. Without a known page, the tabbed main scaffold is shown.
    @Composable
    operator fun invoke(acs: AnimatedContentScope, page: String?) {
        // Matching is exact and case-sensitive, so null or any other string, such as "Apps", falls
        // to the scaffold; the back lambdas write null to pageState and leave tabState unchanged.
        when (page) {
            "apps" -> AppsScreen { pageState.value = null }
            "logs" -> LogsScreen { pageState.value = null }
            "about" -> AboutScreen { pageState.value = null }
            "appearance" -> AppearanceScreen { pageState.value = null }
            else -> Scaffold(
                containerColor = Color.Transparent,
                contentColor = p.text,
                bottomBar = { GloryRootTabBar(tabs, tabState) },
            ) { inner -> GloryRootBody(anim, tabState, activity, pageState, inner) }
        }
    }
}
