/*
 * Shows the split-tunnelling settings: a three-way mode picker and a searchable, checkable list of
 * apps whose package names make up the per-app selection. Mode and selection start from Prefs and
 * live only in Compose state while the screen is open. The DisposableEffect hands both State
 * holders to PerAppDisposable, which acts on them when the screen leaves. The app list loads once
 * on the IO dispatcher, a spinner shows until it arrives, and each row's icon loads separately
 * through AppIcon.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.ui.GTextField
import com.valvidex.vpn.ui.theme.LocalPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AppsScreen(onBack: () -> Unit) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    val pm = ctx.packageManager

    // The State objects are kept as named vals, not only as delegated vars, because
    // PerAppDisposable receives the holders themselves. The delegated vars read and write those
    // same holders.
    val modeState = remember { mutableIntStateOf(Prefs.perAppMode) }; var mode by modeState
    val selectedState = remember { mutableStateOf(Prefs.perAppList) }; var selected by selectedState
    var search by remember { mutableStateOf("") }
    var showSystem by remember { mutableStateOf(false) }

    // With no keys, the loader runs once each time the screen enters composition. Null means still
    // loading and selects the spinner branch below. An empty result instead shows an empty
    // LazyColumn.
    val apps by produceState<List<AppItem>?>(initialValue = null) {
        value = withContext(Dispatchers.IO) { loadInternetApps(pm, ctx) }
    }

    // Сохраняем изменения при выходе
    DisposableEffect(Unit) {
        // The states are read when dispose runs, so the latest mode and selection are saved and
        // a changed choice restarts the VPN. Nothing is written before the screen leaves composition.
        PerAppDisposable(ctx, modeState, selectedState)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
    ) {
        BackHeader("Раздельное туннелирование", onBack)

        // Режим
        Row(
            modifier = Modifier.padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The numbers are the values kept in Prefs.perAppMode. The hint below maps the same
            // numbers and treats any value other than 1 or 2 as off.
            listOf(0 to "Выкл", 1 to "Мимо VPN", 2 to "Только через VPN").forEach { (v, label) ->
                FilterChip(
                    selected = mode == v,
                    onClick = { mode = v },
                    label = { Text(label) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = p.primary,
                        selectedLabelColor = p.onPrimary,
                    ),
                )
            }
        }
        val hint = when (mode) {
            1 -> "Отмеченные приложения будут работать без VPN"
            2 -> "Через VPN пойдут только отмеченные приложения"
            else -> "Весь трафик всех приложений идёт через VPN"
        }
        Text(hint, color = p.muted, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            style = MaterialTheme.typography.bodyMedium)

        Row(
            modifier = Modifier.padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            GTextField(
                value = search,
                onValueChange = { search = it },
                label = "Поиск приложений",
                modifier = Modifier.weight(1f),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showSystem = !showSystem }
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Checkbox(
                checked = showSystem,
                onCheckedChange = { showSystem = it },
                colors = CheckboxDefaults.colors(checkedColor = p.primary),
            )
            // The count covers the whole selection, including apps currently hidden by the search
            // or the system filter.
            Text("Показывать системные (выбрано: ${selected.size})", color = p.muted)
        }

        val list = apps
        if (list == null) {
            CircularProgressIndicator(
                color = p.primary,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(40.dp),
            )
        } else {
            // A system app is hidden unless showSystem is on or it is already selected, so checked
            // entries never drop out of view. A blank search passes everything. Otherwise the text
            // must appear in the label or the package name, ignoring case: for example, "MAPS"
            // matches the label "Maps".
            val filtered = list.filter {
                (showSystem || !it.system || it.pkg in selected) &&
                    (search.isBlank() ||
                        it.label.contains(search, ignoreCase = true) ||
                        it.pkg.contains(search, ignoreCase = true))
            }
            LazyColumn(contentPadding = PaddingValues(12.dp, 4.dp)) {
                // Keying rows by package name keeps each row's state, such as its loaded icon,
                // with the same app when filtering changes the list. Keys must be unique, so the
                // list needs distinct package names.
                items(filtered.size, key = { filtered[it].pkg }) { i ->
                    val a = filtered[i]
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Builds a new collection instead of mutating the old one, so the
                                // State sees a new value and recomposes. Clicking the row twice
                                // restores the earlier selection.
                                selected = if (a.pkg in selected) selected - a.pkg else selected + a.pkg
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null onCheckedChange makes the box display-only, so taps are handled
                        // by the row's clickable as one target.
                        Checkbox(
                            checked = a.pkg in selected,
                            onCheckedChange = null,
                            colors = CheckboxDefaults.colors(checkedColor = p.primary),
                        )
                        AppIcon(a.pkg)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            // System apps are shown in the muted colour to set them apart when the
                            // filter lets them through.
                            Text(
                                a.label,
                                color = if (a.system) p.muted else p.text,
                            )
                            Text(
                                a.pkg,
                                color = p.muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Loads one app's icon off the main thread and draws it at 40dp with rounded corners.
 */
@Composable
internal fun AppIcon(pkg: String) {
    val ctx = LocalContext.current
    val pm = ctx.packageManager
    // Because pkg is a produceState key, a composable reused for a different package restarts the
    // load. The value is null until that load finishes.
    val bmp by produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, pkg) {
        value = withContext(Dispatchers.IO) { loadAppIcon(pm, pkg) }
    }
    // bmp is a delegated property, so the null check does not smart-cast it and the !! below is
    // required.
    if (bmp != null) {
        Image(
            bitmap = bmp!!,
            contentDescription = null,
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(10.dp)),
        )
    } else {
        // The spacer matches the icon size, so rows whose icon is missing or still loading keep
        // their text aligned with the others.
        Spacer(Modifier.size(40.dp))
    }
}
