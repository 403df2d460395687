package com.valvidex.vpn.net

/**
 * Диалог-объявление.
 *
 * [rev] — номер редакции.
 * [imageUrl] — картинка баннера.
 * [buttonText] / [url] — кнопка-действие.
 * [color] — акцентный цвет.
 * [closable] — можно ли закрыть диалог без действий.
 */
data class Banner(
    val rev: Int,
    val title: String,
    val text: String,
    val imageUrl: String,
    val buttonText: String,
    val url: String,
    val color: String,
    val closable: Boolean,
)
