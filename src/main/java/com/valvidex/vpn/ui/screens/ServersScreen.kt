/*
 * Shows the server list screen, which groups servers by subscription and lets the user add,
 * rename, ping, select and delete servers. The list and subscription data come from Repo flows
 * collected as Compose state, so any change in Repo recomposes the screen. Local MutableState
 * holders for the bottom sheet, the input dialog kind, the rename target and the busy flag are
 * created once in ServersScreen and passed by reference to the helper composables and coroutines,
 * so they all read and write the same values. Imports run in coroutines launched from the screen's
 * scope, and the result is shown as a toast.
 */
package com.valvidex.vpn.ui.screens

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import com.valvidex.vpn.data.ADMIN_SUB_ID
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.data.ServerProfile
import com.valvidex.vpn.data.Subscription
import com.valvidex.vpn.ui.GIcons
import com.valvidex.vpn.ui.GCard
import com.valvidex.vpn.ui.GTextField
import com.valvidex.vpn.ui.IconBadge
import com.valvidex.vpn.ui.PingText
import com.valvidex.vpn.ui.ServerBadge
import com.valvidex.vpn.ui.countryName
import com.valvidex.vpn.ui.formatBytes
import com.valvidex.vpn.ui.formatDate
import com.valvidex.vpn.ui.openUrl
import com.valvidex.vpn.ui.styledSurface
import com.valvidex.vpn.ui.theme.LocalPalette
import com.valvidex.vpn.ui.toast
import com.valvidex.vpn.ui.title
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The state objects themselves are passed to the helpers, not their current values, so a helper
 * that sets busyState or sheetState changes what this screen sees on its next recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServersScreen() {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // serversState is kept as a State object as well as the delegated `servers` so
    // ServersHeaderRow can get the holder itself and not a snapshot taken at this composition.
    val serversState = Repo.servers.collectAsState()
    val servers by serversState
    val subs by Repo.subs.collectAsState()
    val selectedState = Repo.selectedId.collectAsState()

    // These holders use remember, not rememberSaveable, so an open sheet, dialog or rename target
    // is lost when the activity is recreated.
    val sheetState = remember { mutableStateOf(false) }
    var sheet by sheetState
    // "sub" | "link" — диалог ввода
    val dialogState = remember { mutableStateOf<String?>(null) }
    var dialog by dialogState
    val renameState = remember { mutableStateOf<ServerProfile?>(null) }
    var renameFor by renameState
    // busyState is shared by the header, the group items, the sheet and both import paths, so it
    // holds a single flag for all background work started from this screen.
    val busyState = remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        // The 100dp bottom padding lets the last rows scroll above the floating add button, which
        // is aligned bottom-end over the list.
        LazyColumn(
            Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(18.dp, 12.dp, 18.dp, 100.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { with(ServersHeaderRow(p, scope, ctx, serversState, busyState)) { Content() } }

            if (servers.isEmpty()) item { with(EmptyServersState(sheetState)) { Content() } }

            // Группируем по подпискам: сначала "admin", затем остальные подписки,
            // серверы без подписки (subId == "") — в самом низу.
            val groups = servers.groupBy { it.subId }
            // Builds the group order. For example, with subs [s1, admin, s2] the order is [admin,
            // s1, s2, ""]. The filter keeps admin from appearing twice, and the return@forEach
            // skips any id that has no servers, so empty groups get no header.
            listOf(ADMIN_SUB_ID).plus(subs.map { it.id }.filter { it != ADMIN_SUB_ID })
                .plus("").forEach { sid ->
                val list = groups[sid] ?: return@forEach
                // Null for "" and for "admin" when it isn't in subs; serverGroupItem gets
                // the id as well for that case.
                val sub = subs.firstOrNull { it.id == sid }
                // Collapse state is checked by id membership in Prefs.collapsedGroups. The ""
                // group and the admin group are looked up by their id strings just like real
                // subscriptions.
                val collapsed = sid in Prefs.collapsedGroups.value
                serverGroupItem(
                    sub, list, collapsed, sid, scope, ctx, busyState,
                )
                if (!collapsed) {
                    // Items are keyed by server id across the whole LazyColumn, and Compose throws
                    // on duplicate keys, so server ids must be unique in Repo.servers. Collapsed
                    // groups emit only their header.
                    items(list.size, key = { list[it].id }) { i ->
                        ServerItemContent(list, selectedState, ctx, scope, renameState)(this, i)
                    }
                }
            }
        }

        // Tapping the button only sets the sheet flag. The sheet below opens because the flag is
        // set.
        FloatingActionButton(
            onClick = { sheet = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            shape = RoundedCornerShape(20.dp),
            containerColor = p.primary, contentColor = p.onPrimary,
        ) { fabIcon() }
    }

    // The sheet stays in composition only while `sheet` is true, so dismissing it removes it
    // completely. The sheet content gets the same dialogState that the `when` below reads.
    if (sheet) {
        ModalBottomSheet(
            onDismissRequest = { sheet = false },
            containerColor = p.surface,
            content = ServersSheetContent(ctx, scope, sheetState, busyState, dialogState),
        )
    }

    // `dialog` is cleared before the import starts, so the dialog closes at once while the busy
    // flag tracks the background work.
    when (dialog) {
        "sub" -> InputDialog(
            "Новая подписка", "Ссылка на подписку", onDismiss = { dialog = null },
        ) { url ->
            dialog = null
            // The subscription import runs in the screen's scope, so leaving the screen cancels
            // it.
            scope.launch { importSubscription(url, busyState, ctx) }
        }
        "link" -> InputDialog(
            "Добавить ключ", "Ключи (по одному в строке)",
            multiline = true, onDismiss = { dialog = null },
        ) { dialog = null; scope.importServers(busyState, ctx, it) }
    }

    // The rename dialog is composed only while renameFor is non-null. Each time it opens,
    // InputDialog starts fresh with initial = the current name. The new name is trimmed before
    // Repo.rename, while InputDialog itself only rejects blank input.
    renameFor?.let { s ->
        InputDialog("Переименовать", "Название", initial = s.name, onDismiss = { renameFor = null },
        ) { Repo.rename(s.id, it.trim()); renameFor = null }
    }
}

// Импорт ключей из текста в фоне, результат — тостом
fun CoroutineScope.importServers(busy: MutableState<Boolean>, ctx: Context, text: String) {
    // Sets the busy flag for the whole import and clears it on both success and failure, because
    // the clear comes after runCatching.
    launch {
        busy.value = true
        // Repo.importText returns a count. A result of 0 means the text was parsed but nothing new
        // was added, which gets its own message instead of an error. An exception with no message
        // falls back to a generic import error.
        runCatching { Repo.importText(text) }
            .onSuccess { toast(ctx, if (it > 0) "Добавлено серверов: $it" else "Ничего нового не найдено") }
            .onFailure { toast(ctx, it.message ?: "Ошибка импорта") }
        busy.value = false
    }
}

/**
 * Keeps the add icon with its accessibility label in one place for the floating button.
 */
@Composable
private fun fabIcon() = Icon(Icons.Filled.Add, "Добавить сервер")

// ── Карточка подписки ───────────────────────────────────────────────────────

@Composable
internal fun SubscriptionCard(
    sub: Subscription, count: Int, collapsed: Boolean,
    onToggle: () -> Unit, onUpdate: () -> Unit, onDelete: () -> Unit,
) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    // The admin subscription gets a gradient card, a shield badge and a fixed subtitle, and it has
    // no refresh or delete buttons. Every other subscription uses the plain card and the cloud
    // badge.
    val admin = sub.id == ADMIN_SUB_ID
    GCard(
        Modifier.padding(top = 8.dp), onClick = onToggle,
        brush = if (admin) Brush.linearGradient(
            listOf(p.primary.copy(alpha = 0.22f), p.surface),
        ) else null,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(if (admin) GIcons.shield else GIcons.cloud)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    sub.name, style = MaterialTheme.typography.titleMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // updatedAt is divided by 1000 before formatDate, while expire is passed unchanged
                // and compared with a seconds clock below. So updatedAt is stored in milliseconds
                // and expire in seconds. A value of 0 or less counts as never updated.
                Text(
                    if (admin) "Официальные серверы Glory"
                    else if (sub.updatedAt > 0)
                        "Обновлено ${formatDate(sub.updatedAt / 1000)}"
                    else "Не обновлялась",
                    color = p.muted, style = MaterialTheme.typography.labelMedium,
                )
            }
            if (!admin) {
                IconButton(onUpdate) { SubscriptionRefreshIcon(p)() }
                IconButton(onDelete) { SubscriptionDeleteIcon(p)() }
            }
            // The chevron shows the server count and rotates to reflect `collapsed`. Tapping
            // anywhere on the card calls onToggle.
            Chevron(collapsed, count)
        }

        if (!collapsed) {
            // Traffic details appear only when a limit is set. A total of 0 means no progress bar.
            if (sub.total > 0) {
                val used = sub.upload + sub.download
                Spacer(Modifier.height(10.dp))
                // The ratio is clamped to 0–1. For example, 6 GB used of a 4 GB total gives 1.5,
                // which is drawn as a full bar.
                LinearProgressIndicator(
                    progress = { (used.toFloat() / sub.total).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(50)),
                    color = p.primary, trackColor = p.surface2, strokeCap = StrokeCap.Round,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Использовано ${formatBytes(used)} из ${formatBytes(sub.total)}",
                    color = p.muted, style = MaterialTheme.typography.labelMedium,
                )
            }
            if (sub.expire > 0) {
                val now = System.currentTimeMillis() / 1000
                // Integer division rounds the remaining days toward zero. 200000 seconds left
                // gives 2, and an expiry 3600 seconds ago gives 0.
                val days = (sub.expire - now) / 86400
                // The text is red whenever days is under 3. That covers the last three days and
                // every expired subscription, since expired values give 0 or a negative count.
                Text(
                    "Действует до ${formatDate(sub.expire)}" +
                        if (sub.expire >= now) " · осталось $days дн." else " · истекла",
                    color = if (days < 3) p.danger else p.muted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            if (sub.announce.isNotBlank()) {
                Text(
                    sub.announce, modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The support link button appears only for a non-blank URL, and it opens the URL
            // through openUrl.
            if (sub.supportUrl.isNotBlank()) {
                TextButton({ openUrl(ctx, sub.supportUrl) }) { with(SubscriptionSupportLabel(p)) { invoke() } }
            }
        }
    }
}

// ── Строка сервера ──────────────────────────────────────────────────────────

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ServerRow(
    s: ServerProfile, selected: Boolean,
    onClick: () -> Unit, onPing: () -> Unit,
    onRename: () -> Unit, onCopy: () -> Unit,
    onShare: () -> Unit, onDelete: () -> Unit,
) {
    // `menu` is local to each row, so opening the long-press menu on one server does not affect
    // the others.
    val p = LocalPalette.current
    var menu by remember { mutableStateOf(false) }

    Box {
        // A tap calls onClick and a long press opens the menu. The ping box further down has its
        // own click target, so tapping the ping value calls onPing instead of onClick.
        Row(
            Modifier.fillMaxWidth()
                .styledSurface(glow = if (selected) p.primary else null)
                .combinedClickable(onClick = onClick, onLongClick = { menu = true })
                .padding(14.dp, 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val t = s.title
            // A selected server gets a ring around its badge and a small dot in the bottom-end
            // corner. The dot's border uses the background color so it stands apart from the
            // badge.
            Box {
                ServerBadge(
                    s, 42.dp,
                    Modifier.then(
                        if (selected) Modifier.border(2.dp, p.primary, CircleShape) else Modifier,
                    ),
                )
                if (selected) Box(
                    Modifier.align(Alignment.BottomEnd).size(13.dp)
                        .clip(CircleShape).background(p.primary)
                        .border(2.dp, p.bg, CircleShape),
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    t.title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // listOfNotNull drops whichever of country, protocol or network is null, so the
                // separators never surround an empty part.
                Text(
                    listOfNotNull(countryName(t.country), s.protocolLabel, s.networkLabel)
                        .joinToString(" · "),
                    color = p.muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Box(
                Modifier.clip(RoundedCornerShape(10.dp)).combinedClickable(onClick = onPing)
                    .padding(8.dp),
            ) { PingText(s.ping) }
        }

        // Each menu item closes the menu before running its callback, so the menu does not stay
        // open over any dialog the callback opens.
        DropdownMenu(menu, { menu = false }) {
            DropdownMenuItem(
                text = { PingServerLabel() },
                onClick = { menu = false; onPing() },
                leadingIcon = { PingIcon() },
            )
            // Rename, copy and share appear only for servers with an empty subId, that is, ones
            // not tied to a subscription.
            if (s.subId.isEmpty()) {
                DropdownMenuItem(
                    text = { RenameServerLabel() },
                    onClick = { menu = false; onRename() },
                    leadingIcon = { EditIcon() },
                )
            }
            if (s.subId.isEmpty()) {
                DropdownMenuItem(
                    text = { CopyConfigLabel() },
                    onClick = { menu = false; onCopy() },
                    leadingIcon = { CopyIcon() },
                )
                DropdownMenuItem(
                    text = { ShareConfigLabel() },
                    onClick = { menu = false; onShare() },
                    leadingIcon = { ShareIcon() },
                )
            }
            // Every server can be deleted except those in the admin group.
            if (s.subId != ADMIN_SUB_ID) {
                DropdownMenuItem(
                    text = { DeleteServerLabel() },
                    onClick = { menu = false; onDelete() },
                    leadingIcon = { DeleteServerIcon() },
                )
            }
        }
    }
}

// ── Диалог ввода ────────────────────────────────────────────────────────────

@Composable
fun InputDialog(
    title: String, label: String, initial: String = "",
    multiline: Boolean = false,
    onDismiss: () -> Unit, onOk: (String) -> Unit,
) {
    // `text` is remembered without a key, so `initial` is read only when the dialog enters
    // composition. The dialog must leave composition and come back to pick up a new initial value.
    val p = LocalPalette.current
    var text by remember { mutableStateOf(initial) }
    // Confirming with blank text does nothing and keeps the dialog open. Non-blank text goes to
    // onOk unchanged, and the caller is responsible for closing the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            GTextField(
                text, { text = it }, label, singleLine = !multiline,
                minLines = if (multiline) 4 else 1,
            )
        },
        confirmButton = {
            TextButton({ if (text.isNotBlank()) onOk(text) }) { with(InputDialogDoneLabel(p)) { invoke() } }
        },
        dismissButton = { TextButton(onDismiss) { with(InputDialogCancelLabel(p)) { invoke() } } },
        containerColor = p.surface,
    )
}

// ── Утилиты ─────────────────────────────────────────────────────────────────

@Composable
private fun Chevron(collapsed: Boolean, count: Int) {
    val p = LocalPalette.current
    // The down arrow is rotated -90° when collapsed so it points sideways. The rotation animates
    // between the two angles instead of jumping.
    val rotate by animateFloatAsState(if (collapsed) -90f else 0f, label = "chev")
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(count.toString(), color = p.muted, style = MaterialTheme.typography.labelLarge)
        // The content description names the action a tap will take: expand when collapsed,
        // collapse when expanded.
        Icon(
            Icons.Filled.KeyboardArrowDown, if (collapsed) "Развернуть" else "Свернуть",
            Modifier.size(26.dp).graphicsLayer { rotationZ = rotate }, tint = p.muted,
        )
    }
}

/**
 * A text-only group header with the same chevron and count as the subscription card. The whole row
 * is the toggle target.
 */
@Composable
internal fun GroupHeader(title: String, count: Int, collapsed: Boolean, onToggle: () -> Unit) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onToggle).padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title, Modifier.weight(1f), color = p.muted,
            style = MaterialTheme.typography.titleMedium,
        )
        Chevron(collapsed, count)
    }
}

// ── Пункты меню сервера ─────────────────────────────────────────────────────

@Composable
private fun PingServerLabel() = Text("Проверить пинг")

/**
 * The menu icons pass a null content description because the text label next to each one already
 * names the action.
 */
@Composable
private fun PingIcon() = Icon(GIcons.speed, null)

@Composable
private fun RenameServerLabel() = Text("Переименовать")

@Composable
private fun EditIcon() = Icon(Icons.Filled.Edit, null)

@Composable
private fun CopyConfigLabel() = Text("Копировать ключ")

@Composable
private fun CopyIcon() = Icon(GIcons.copy, null)

@Composable
private fun ShareConfigLabel() = Text("Поделиться")

@Composable
private fun ShareIcon() = Icon(Icons.Filled.Share, null)

@Composable
private fun DeleteServerLabel() = Text("Удалить")

/**
 * Delete uses the standard Material delete icon, while ping and copy use icons from GIcons.
 */
@Composable
private fun DeleteServerIcon() = Icon(Icons.Filled.Delete, null)
