package com.valvidex.vpn.ui.screens

import com.valvidex.vpn.core.VpnState
import com.valvidex.vpn.data.ServerProfile
import com.valvidex.vpn.data.Subscription
import com.valvidex.vpn.ui.ServerTitle
import com.valvidex.vpn.ui.countryName
import com.valvidex.vpn.ui.formatDuration
import com.valvidex.vpn.ui.getTitle

private class HomeUi(
    val state: VpnState,
    val selected: ServerProfile?,
    val sub: Subscription?,
    val connected: Boolean,
    val busy: Boolean,
    val since: Long,
    val now: Long,
    val home: String,
    val onToggle: () -> Unit,
    val openServers: () -> Unit
) {
    val title: ServerTitle? get() = selected?.getTitle()
    val country: String? get() = title?.country
    /**
     * Falls back from the country name to the server title, then to a fixed placeholder when no
     * server is selected.
     */
    val bigName: String get() = country.countryName() ?: title?.title ?: "Нет сервера"
    /**
     * A zero or negative `since` counts as no start time, so the placeholder shows.
     */
    val timer: String get() = if (connected && since > 0) formatDuration(now - since) else "--:--:--"
}
