/*
 * Draws the servers header: a title, three icon buttons (latency test, sort by ping, subscription
 * refresh) and a progress bar shown while busy is true. Latency testing and refresh run as
 * coroutines in the supplied scope, and only refresh receives the busy flag.
 */
package com.valvidex.vpn.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.data.ServerProfile
import com.valvidex.vpn.ui.toast
import com.valvidex.vpn.ui.theme.GloryPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ServersHeaderRow(
    private val palette: GloryPalette,
    private val scope: CoroutineScope,
    private val context: Context,
    private val servers: State<List<ServerProfile>>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight takes all leftover width, pushing the three icon buttons to the row's
            // end.
            Text("Серверы", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
            IconButton(onClick = { scope.launch { LatencyTestRunner(context, servers).run() } }) { LatencyIcon(palette)() }
            // Sorting runs directly in the click handler with no coroutine; the toast appears once
            // Repo.sortByPing returns.
            IconButton(onClick = { Repo.sortByPing(); context.toast("Отсортировано по задержке") }) { SortIcon(palette)() }
            IconButton(onClick = { scope.launch { SubscriptionUpdater(context, busy).run() } }) { RefreshIcon(palette)() }
        }
        // Recomposes whenever busy changes; with no progress value given, the bar is
        // indeterminate.
        if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), color = palette.primary, strokeCap = StrokeCap.Round)
    }
}
