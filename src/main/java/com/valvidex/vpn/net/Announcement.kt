package com.valvidex.vpn.net

/**
 * Объявление: номер редакции [rev], заголовок, текст и уровень [level].
 */
data class Announcement(
    val rev: Int,
    val title: String,
    val text: String,
    val level: String,
)
