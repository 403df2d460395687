/*
 * Shows an empty-list placeholder inside a lazy list item, offering the add button as its action
 * and passing it the caller's sheet flag.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valvidex.vpn.ui.EmptyState
import com.valvidex.vpn.ui.GIcons

internal class EmptyServersState(private val sheet: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        EmptyState(
            icon = GIcons.servers,
            title = "Пока нет серверов",
            body = "Вставьте ключ vless://, vmess://, trojan://, ss:// или ссылку на подписку",
            action = { AddServerButton(sheet).Content() },
        )
    }
}
