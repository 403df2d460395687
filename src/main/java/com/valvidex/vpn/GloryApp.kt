/*
 * Application startup: it sets the singleton, initializes Prefs, installs a crash handler that
 * saves a report into Prefs before passing the exception on, loads Repo and registers two
 * notification channels. It then prepares the v2ray core on a background IO scope. ensureCore is
 * guarded by a mutex and a volatile flag, so concurrent callers wait their turn and only the first
 * successful run copies the geo files and initializes the core. Later calls return at once.
 */
package com.valvidex.vpn

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Base64
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.Repo
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import libv2ray.Libv2ray

class GloryApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Prefs is initialized before the crash handler is installed because the handler reads and
        // writes Prefs.
        Prefs.init(this)

        // Сохраняем отчёт о падении, затем передаём исключение прежнему обработчику.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // runCatching stops a failure while building or saving the report from hiding the original
        // exception. The stack trace is cut to 6000 characters.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                // Вторая строка — тема, стиль и фон оформления.
                Prefs.lastCrash =
                    "Glory 1.7.3 · " +
                        "Android ${android.os.Build.VERSION.RELEASE} · " +
                        "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}\n" +
                        "Тема ${Prefs.themeId}, стиль ${Prefs.uiStyleId}, " +
                        "фон ${Prefs.backgroundId}\n" +
                        e.stackTraceToString().take(6000)
            }
            // Passing on to the earlier handler keeps the default crash behaviour. When there was
            // none, nothing further runs.
            previous?.uncaughtException(t, e)
        }

        Repo.load()
        createChannels()
        // Готовим ядро v2ray заранее.
        appScope.launch { ensureCore(this@GloryApp) }
    }

    private fun createChannels() {
        // getSystemService may return null, and then both channel registrations are skipped.
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(
            NotificationChannel(CHANNEL_VPN, "VPN-подключение",
                NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
            },
        )
        nm?.createNotificationChannel(
            NotificationChannel(CHANNEL_NEWS, "Новости и уведомления",
                NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    companion object {
        const val CHANNEL_VPN = "glory_vpn"
        const val CHANNEL_NEWS = "glory_news"

        lateinit var instance: GloryApp
            private set

        /**
         * With a SupervisorJob, one failing launched job does not cancel the scope's other jobs.
         */
        val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Версия geo-файлов: при смене версии файлы копируются заново. */
        private const val GEO_VERSION = "22"

        private val coreMutex = Mutex()

        @Volatile
        private var coreReady = false

        /**
         * Извлекает geoip/geosite и поднимает ядро v2ray один раз за запуск.
         */
        suspend fun ensureCore(ctx: Context) {
            coreMutex.withLock {
                // The flag is checked inside the lock, so a caller that waited on the mutex sees
                // true and returns.
                if (coreReady) return
                val dir = File(ctx.filesDir, "assets").apply { mkdirs() }
                for (name in listOf("geoip.dat", "geosite.dat")) {
                    val target = File(dir, name)
                    val marker = File(dir, "$name.v")
                    // A file is recopied when it is missing, when its marker is missing, or when
                    // the marker text differs from GEO_VERSION. The marker is written only after
                    // the copy, so an interrupted copy is retried.
                    if (!target.exists() || !marker.exists() || marker.readText() != GEO_VERSION) {
                        ctx.assets.open(name).use { input ->
                            target.outputStream().use { input.copyTo(it) }
                        }
                        marker.writeText(GEO_VERSION)
                    }
                }
                Libv2ray.initCoreEnv(dir.absolutePath, xudpBaseKey())
                // If copying or initCoreEnv throws, the flag stays false and the next call
                // retries.
                coreReady = true
            }
        }

        /** Детерминированный base-key для XUDP, из deviceId. */
        private fun xudpBaseKey(): String {
            // copyOf(32) pads a shorter id with zero bytes and truncates a longer one. For
            // example, a 10-byte id becomes those 10 bytes followed by 22 zeros.
            val key = Prefs.deviceId.toByteArray().copyOf(32)
            // The 32 bytes encode to 43 URL-safe characters with no padding.
            return Base64.encodeToString(key, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)
        }
    }
}
