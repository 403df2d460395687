/*
 * Builds the body of the add-server bottom sheet: a title and three rows for clipboard import, a
 * subscription URL and a manually typed key. Each row first closes the sheet by setting sheet to
 * false. It then either starts an import on the given scope or sets dialog to a string tag. The
 * caller owns sheet, busy and dialog as MutableState values.
 */
package com.valvidex.vpn.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvidex.vpn.ui.GIcons
import com.valvidex.vpn.ui.SettingRow
import com.valvidex.vpn.ui.readClipboard
import com.valvidex.vpn.ui.toast
import kotlinx.coroutines.CoroutineScope

/**
 * Returns the content lambda instead of composing it, so the caller can pass it in as a sheet's
 * ColumnScope content.
 */
fun ServersSheetContent(
    context: Context,
    scope: CoroutineScope,
    sheet: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    dialog: MutableState<String?>,
): @Composable ColumnScope.() -> Unit = {
    Column(
        Modifier
            .padding(horizontal = 18.dp)
            .navigationBarsPadding()
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Добавить сервер", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(bottom = 10.dp))

        // Keyed on context and scope, so the callback is rebuilt only when one of them changes.
        val onPaste = remember(context, scope) {
            {
                sheet.value = false
                // The clipboard is read when the row is clicked, after the sheet has been closed.
                val text = readClipboard(context)
                // Blank text, including text that is only whitespace, shows a toast and imports
                // nothing.
                if (text.isBlank()) {
                    toast(context, "Буфер обмена пуст")
                } else {
                    scope.importServers(busy, context, text)
                }
            }
        }
        SettingRow(GIcons.paste, "Вставить из буфера", "Ключ или ссылка на подписку", onClick = onPaste)

        val onSubscription = remember {
            {
                sheet.value = false
                // This row and the manual one below differ only in the tag they write to dialog.
                dialog.value = "sub"
            }
        }
        SettingRow(GIcons.cloud, "Добавить подписку", "URL от вашего провайдера", onClick = onSubscription)

        val onManual = remember {
            {
                sheet.value = false
                dialog.value = "link"
            }
        }
        SettingRow(GIcons.link, "Ввести ключ вручную", "vless / vmess / trojan / ss", onClick = onManual)
    }
}
