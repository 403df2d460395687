/*
 * Shows the Xray core's log with a write-level picker, an auto-clear toggle and a live view of the
 * log text. A polling effect and the refresh button both call reload, which reads the log tail and
 * its size text off the main thread and stores them in Compose state. The level and auto-clear
 * settings are each written to local state and Prefs at the same moment, so the screen and the
 * stored setting stay in step. The clear button empties the file first and then reloads, so the
 * view drops the old text at once.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvidex.vpn.core.XrayLog
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.ui.GCard
import com.valvidex.vpn.ui.GIcons
import com.valvidex.vpn.ui.SwitchRow
import com.valvidex.vpn.ui.copyText
import com.valvidex.vpn.ui.toast
import com.valvidex.vpn.ui.theme.LocalPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Журнал Xray: выбор уровня записи, автоочистка при подключении
 * и просмотр журнала с автообновлением.
 */
@Composable
fun LogsScreen(onBack: () -> Unit) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var log by remember { mutableStateOf("") }
    var bytes by remember { mutableStateOf("") }
    // Level and auto-clear are read from Prefs once, when the screen enters composition; after
    // that, local state is the source for drawing and every change is also written back to Prefs.
    var level by remember { mutableStateOf(Prefs.logLevel) }
    var autoClear by remember { mutableStateOf(Prefs.logAutoClear) }

    // Both reads happen in one IO hop and return as a pair (first is the tail text, second is the
    // size text); the assignment runs back on the caller's context, so state is written outside
    // the IO thread.
    suspend fun reload() {
        val r = withContext(Dispatchers.IO) { XrayLog.tail() to XrayLog.sizeText() }
        log = r.first; bytes = r.second
    }
    // Keyed on Unit, so it starts once per visit and is cancelled when the screen leaves
    // composition; delay is the cancellation point that ends the loop. A manual refresh can run
    // alongside it, and the later finish wins.
    LaunchedEffect(Unit) {
        while (true) { reload(); delay(3000) }   // живое обновление журнала автоматически
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        BackHeader("Журнал Xray", onBack) {
            IconButton(onClick = { scope.launch { reload() } }) {
                Icon(GIcons.refresh, "Обновить", tint = LocalPalette.current.text)
            }
            // A blank log copies the placeholder phrase instead of an empty string.
            IconButton(onClick = { copyText(ctx, log.ifBlank { "Журнал пуст" }) }) {
                Icon(GIcons.copy, "Копировать", tint = LocalPalette.current.text)
            }
            IconButton(onClick = {
                scope.launch {
                    // Clearing must finish before reload, otherwise the view could show the text
                    // just deleted.
                    withContext(Dispatchers.IO) { XrayLog.clear() }
                    reload(); toast(ctx, "Журнал очищен")
                }
            }) { Icon(Icons.Filled.Delete, "Очистить", tint = p.danger) }
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            // Until the first reload finishes, bytes is empty, so the label ends right after the
            // word for now.
            Text("Уровень записи · сейчас $bytes", color = p.muted, style = MaterialTheme.typography.labelMedium)
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top
            ) {
                // Each entry is destructured into a key and a label; the chip whose key equals
                // level is drawn as selected.
                XrayLog.LEVELS.forEach { (key, label) ->
                    val sel = key == level
                    Box(
                        Modifier.clip(RoundedCornerShape(50))
                            .background(if (sel) p.primary else p.surface2.copy(alpha = 0.6f))
                            .clickable { level = key; Prefs.logLevel = key; toast(ctx, "Применится при следующем подключении") }
                            .padding(horizontal = 12.dp, vertical = 7.dp)
                    ) { Text(label, color = if (sel) p.onPrimary else p.text, style = MaterialTheme.typography.labelLarge) }
                }
            }
            GCard(padding = 4.dp) {
                SwitchRow(GIcons.logs, "Очищать при подключении",
                    "Журнал не копится — каждый сеанс с чистого листа. Без этого файл сам обрезается до 1 МБ",
                    autoClear) { autoClear = it; Prefs.logAutoClear = it }
            }
            Spacer(Modifier.height(10.dp))
        }
        GCard(Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp).fillRemaining(), padding = 12.dp) {
            // An empty log gets a hint that depends on level: the none key means logging is off,
            // and any other key means nothing has been written yet.
            if (log.isBlank()) Text(
                if (level == "none") "Журнал выключен. Выберите уровень выше."
                else "Пока пусто. Подключитесь — здесь появятся сообщения ядра.",
                color = p.muted, style = MaterialTheme.typography.bodyMedium
            )
            else SelectionContainer(Modifier.verticalScroll(rememberScrollState(), reverseScrolling = true)) {
                Text(log, color = p.text, fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 15.sp)
            }
        }
    }
}

// Растягивает элемент на всё оставшееся место
private fun Modifier.fillRemaining(): Modifier = this.then(Modifier.fillMaxSize())
