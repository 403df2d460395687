package com.valvidex.vpn.core

import com.valvidex.vpn.GloryApp
import com.valvidex.vpn.data.Prefs
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject

/**
 * Настройка и чтение лога Xray-core в files/xray.log.
 * Здесь — авто-очистка и ограничение размера файла (обрезка до KEEP байт при превышении MAX).
 */
object XrayLog {
    val LEVELS = listOf(
        "none" to "Выключен",
        "error" to "Только ошибки",
        "warning" to "Предупреждения",
        "info" to "Подробно",
        "debug" to "Отладка",
    )
    private const val MAX = 1_000_000L
    private const val KEEP = 200_000L

    val file: File get() = File(GloryApp.instance.filesDir, "xray.log")

    /** Секция log для Xray-конфига. 'none' = без пути к файлу. */
    fun config(): JSONObject {
        val level = Prefs.logLevel
        return JSONObject().put("loglevel", level).apply {
            // With "none" no file path is set, so nothing is written to xray.log.
            if (level != "none") put("error", file.absolutePath)
        }
    }

    /** Применяет «очистить при запуске» и держит лог в лимите. */
    fun prepare(): Result<Unit> = runCatching {
        val f = file
        when {
            // Auto-clear takes priority, so the size check is skipped on that launch.
            Prefs.logAutoClear -> f.writeText("")
            f.length() > MAX -> {
                // Обрезаем с сохранением хвоста (последние KEEP байт).
                val tail = RandomAccessFile(f, "r").use { raf ->
                    raf.seek(f.length() - KEEP)
                    // The seek is never negative because this branch runs only when the length
                    // exceeds MAX, which is larger than KEEP. The cut can split a line or a
                    // multi-byte character.
                    ByteArray(KEEP.toInt()).also { raf.readFully(it) }
                }
                f.writeBytes(tail)
            }
        }
    }

    /** Последние [lines] строк лога — читаем только хвост файла (не весь ~МБ). */
    fun tail(lines: Int = 400): String = runCatching {
        val f = file
        if (!f.exists() || f.length() == 0L) return@runCatching ""
        // At most 256_000 bytes are read, so the first line may be partial.
        val read = minOf(f.length(), 256_000L)
        val tail = RandomAccessFile(f, "r").use { raf ->
            raf.seek(f.length() - read)
            ByteArray(read.toInt()).also { raf.readFully(it) }
        }
        // If there are fewer lines than requested, takeLast returns all of them.
        String(tail, Charsets.UTF_8).lines().takeLast(lines).joinToString("\n")
    }.getOrDefault("")

    fun clear(): Result<Unit> = runCatching { file.writeText("") }

    /** Размер файла для показа в UI, «0 Б» если его нет. */
    fun sizeText(): String {
        val b = file.length()
        return when {
            b < 1024 -> "$b Б"
            else -> "${b / 1024} КБ"
        }
    }
}
