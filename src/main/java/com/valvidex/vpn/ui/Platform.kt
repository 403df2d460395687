package com.valvidex.vpn.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Короткий тост. */
fun toast(ctx: Context, msg: String) {
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}

/** The same toast called on a context; its own JVM name keeps it apart from the form above. */
@JvmName("toastOn")
fun Context.toast(msg: String) {
    toast(this, msg)
}

/** Кладёт текст в буфер обмена. */
fun copyText(ctx: Context, text: String) {
    ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Glory", text))
    toast(ctx, "Скопировано")
}

/** Системное меню «Поделиться» с простым текстом. */
fun shareText(ctx: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Текст из буфера обмена, «» если там пусто. */
fun readClipboard(ctx: Context): String {
    val clip = ctx.getSystemService(ClipboardManager::class.java)?.primaryClip
    if (clip == null || clip.itemCount == 0) return ""
    return clip.getItemAt(0).coerceToText(ctx)?.toString() ?: ""
}

/** Открывает ссылку в браузере или приложении; если открыть нечем, ничего не происходит. */
fun openUrl(ctx: Context, url: String) {
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

/** Размер в Б/КБ/МБ/ГБ, как XrayLog.sizeText. */
fun formatBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes Б"
    bytes < 1024L * 1024 -> "${bytes / 1024} КБ"
    bytes < 1024L * 1024 * 1024 -> String.format(Locale.ROOT, "%.1f МБ", bytes / (1024.0 * 1024))
    else -> String.format(Locale.ROOT, "%.2f ГБ", bytes / (1024.0 * 1024 * 1024))
}

/** Скорость: байты в секунду. */
fun formatSpeed(bytesPerSecond: Long): String = formatBytes(bytesPerSecond) + "/с"

/** Длительность как ЧЧ:ММ:СС, в том же виде, что и заглушка «--:--:--». */
fun formatDuration(ms: Long): String {
    val s = ms / 1000
    return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
}

/** Дата из секунд эпохи. */
fun formatDate(epochSeconds: Long): String =
    SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(epochSeconds * 1000))
