/*
 * Draws one row of an app-selection list: the app icon, its label and package name, and a
 * checkbox. Tapping the row or the checkbox toggles the app's package in a shared selected set.
 * The class holds the list, the selection state and the palette. invoke is called per index from a
 * lazy item scope and reads the item at that index, so the index must be within items.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valvidex.vpn.ui.theme.GloryPalette

/**
 * Selection is kept as package names, so two items with the same pkg share one checked state and
 * toggle together.
 */
private class AppItemContent(
    private val items: List<AppItem>,
    private val selected: MutableState<Set<String>>,
    private val palette: GloryPalette
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Checked state is read once per composition. Each write to selected.value replaces the
        // set with a new one, and that new value is what recomposes the rows reading it.
        val isChecked = item.pkg in selected.value

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable { 
                    // The click uses isChecked as captured at composition, so it toggles from the
                    // state this row last showed. Removing an absent pkg or adding a present one
                    // leaves the set unchanged.
                    if (isChecked) {
                        selected.value = selected.value - item.pkg
                    } else {
                        selected.value = selected.value + item.pkg
                    }
                }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppIcon(item.pkg)
            Spacer(Modifier.width(12.dp))

            Column(Modifier.weight(1f)) {
                Text(
                    item.label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    item.pkg,
                    style = MaterialTheme.typography.labelMedium,
                    color = palette.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // The checkbox reports the new value rather than toggling, so it adds on true and
            // removes on false, matching the row click.
            Checkbox(
                checked = isChecked,
                onCheckedChange = { checked ->
                    if (checked) {
                        selected.value = selected.value + item.pkg
                    } else {
                        selected.value = selected.value - item.pkg
                    }
                },
                colors = CheckboxDefaults.colors(checkedColor = palette.primary)
            )
        }
    }
}
