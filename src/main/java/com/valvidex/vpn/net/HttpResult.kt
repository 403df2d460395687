package com.valvidex.vpn.net

/** Результат запроса: код, тело и заголовки (ключи в нижнем регистре). */
class HttpResult(
    val code: Int,
    val body: String,
    val headers: Map<String, String>,
)
