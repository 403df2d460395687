/*
 * Sends one HTTP request through HttpURLConnection and packs the status code, body text and
 * lowercased headers into an HttpResult. All settings, including any JSON body, are written before
 * responseCode is read, because reading it sends the request.
 */
package com.valvidex.vpn.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

/** Простой HTTP-клиент поверх HttpURLConnection. */
object Http {

    /** User-Agent приложения. */
    const val USER_AGENT = "Glory/1.7.3"

    /**
     * Выполнить запрос. Заголовки ответа приходят в нижнем регистре.
     * @param proxy прокси (Proxy.NO_PROXY — напрямую).
     */
    @Throws(IOException::class)
    fun request(
        url: String,
        method: String = "GET",
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        proxy: Proxy = Proxy.NO_PROXY,
        timeoutMs: Int = 10_000,
    ): HttpResult {
        val conn = URL(url).openConnection(proxy) as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = method
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("User-Agent", USER_AGENT)
                // Runs after the default User-Agent is set, so a User-Agent passed in headers
                // replaces it.
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = conn.responseCode
            // Statuses outside 200..399 read errorStream, which can be null, and the body then
            // becomes an empty string.
            val stream = if (code in 200..399) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            // The null key holds the status line and is dropped, and only the first value of a
            // repeated header is kept.
            val respHeaders = conn.headerFields
                .filterKeys { it != null }
                .mapKeys { it.key!!.lowercase() }
                .mapValues { it.value.firstOrNull() ?: "" }
            HttpResult(code, text, respHeaders)
        } finally {
            conn.disconnect()
        }
    }
}
