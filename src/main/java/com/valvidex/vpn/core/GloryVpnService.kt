/*
 * Runs the device VPN. Each start intent gets a foreground notification right away, then its
 * action is queued on an IO coroutine scope and run under one mutex, so connects, bypass starts
 * and stops never overlap. A connect first tears everything down, starts the olcRTC helper when
 * the profile needs it, and builds an Xray config. It then opens a TUN interface and hands its
 * descriptor to a libv2ray core, and a ticker polls that core for traffic once a second. State,
 * speeds and session totals go to VpnController and lifetime counters to Prefs, and stopAll resets
 * them. After a stop or failure the service falls back to DPI bypass, keeps a blocking TUN for the
 * kill switch, or removes its notification and stops itself.
 */
package com.valvidex.vpn.core

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.valvidex.vpn.GloryApp
import com.valvidex.vpn.R
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.net.Remote
import com.valvidex.vpn.ui.MainActivity
import com.valvidex.vpn.ui.formatSpeed
import com.valvidex.vpn.widget.GloryWidgets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * VPN-сервис: TUN + ядро Xray. Полный режим (через выбранный сервер) или обход DPI без сервера.
 * Команды выполняются по очереди в фоне: запуск olcRTC и ядра может занять до 25 с.
 */
class GloryVpnService : VpnService() {
    /**
     * SupervisorJob keeps a failing child, such as a ticker or a Remote.event call, from
     * cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The lock is held for a whole command, so a stop that arrives during a slow connect waits
     * until that connect has finished or failed.
     */
    private val queue = Mutex()
    /**
     * The open TUN descriptor; fail can keep it open after the core is gone, to block traffic.
     */
    private var tun: ParcelFileDescriptor? = null
    /**
     * The running core; tick compares it by identity to tell whether its own core is still the
     * current one.
     */
    private var core: CoreController? = null
    private var ticker: Job? = null

    /**
     * Core callbacks are acknowledged with 0 and otherwise ignored; liveness and traffic are read
     * by polling in tick instead.
     */
    private val callbacks = object : CoreCallbackHandler {
        override fun startup(): Long = 0
        override fun shutdown(): Long = 0
        override fun onEmitStatus(code: Long, message: String): Long = 0
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an intent without an action ends the call with no work.
        val action = intent?.action ?: return START_NOT_STICKY
        // START и START_BYPASS приходят через startForegroundService.
        if (action == ACTION_START || action == ACTION_START_BYPASS) {
            // Called synchronously here because the real work is deferred to a coroutine, while a
            // service started with startForegroundService must call startForeground promptly.
            startForeground(NOTIFICATION_ID, notification(if (action == ACTION_START) "Подключение…" else "Обход Discord и YouTube"))
        }
        // Each command gets its own coroutine and the mutex orders them, so this method returns at
        // once.
        scope.launch {
            queue.withLock {
                // STOP goes through afterStop and may switch to bypass; STOP_BYPASS always
                // finishes; any other action does nothing.
                when (action) {
                    ACTION_START, ACTION_RESTART -> connect()
                    ACTION_STOP -> { stopAll(); afterStop() }
                    ACTION_START_BYPASS -> startBypass()
                    ACTION_STOP_BYPASS -> { stopAll(); finish() }
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * When the system revokes VPN permission, the same path as an explicit STOP runs, queued
     * behind any running command.
     */
    override fun onRevoke() {
        onStartCommand(Intent(ACTION_STOP), 0, 0)
    }

    /**
     * Cancelling the scope first stops the ticker and any queued commands before stopAll releases
     * the core and the TUN.
     */
    override fun onDestroy() {
        scope.cancel()
        stopAll()
        super.onDestroy()
    }

    private suspend fun connect() {
        // Tearing down first lets RESTART reuse this path without ever running two cores.
        stopAll()
        // At this point tun is already null after stopAll, so fail cannot keep a blocking TUN here
        // and goes on to afterStop.
        val p = Repo.selected() ?: return fail("Сначала выберите сервер")
        activeServerId = p.id
        VpnController.serverName.value = p.name
        setState(VpnState.CONNECTING)
        notify("Подключение…")
        try {
            // Only olcrtc profiles need the local helper. Its IllegalStateException message is
            // shown as it is; other exceptions get a generic prefix.
            if (p.protocol == "olcrtc") OlcRtc.start(this, p)
        } catch (e: IllegalStateException) {
            return fail(e.message ?: "olcRTC не запустился")
        } catch (e: Exception) {
            return fail("olcRTC не запустился: ${e.message}")
        }
        // Building the config, opening the TUN and starting the loop all fail into this catch; if
        // the loop itself threw, tun is already set, so the kill switch can keep it.
        val c = try {
            startCore(XrayConfig.build(p))
        } catch (e: Exception) {
            return fail("Ядро не приняло конфигурацию: ${e.message}")
        }
        // Published only after the core has started, for delay measurement through the live core.
        activeCore = c
        // Session counters and history are reset before CONNECTED, so the UI opens on a fresh
        // session.
        VpnController.connectedSince.value = System.currentTimeMillis()
        VpnController.sessionUp.value = 0
        VpnController.sessionDown.value = 0
        VpnController.history.value = emptyList()
        Prefs.connectCount = Prefs.connectCount + 1
        setState(VpnState.CONNECTED)
        notify("Подключено")
        scope.launch { Remote.event("connect") }
        // The ticker captures c, so it keeps polling this exact core even if the field is
        // reassigned later.
        ticker = scope.launch { tick(c) }
    }

    /** Раз в секунду: скорость, сессия, история (до 60 точек) и общие счётчики. */
    private suspend fun tick(c: CoreController) {
        // elapsed is the real gap between polls, at least 1 ms, so a late iteration still yields
        // bytes per second: 150000 bytes over 1500 ms gives 100000 B/s.
        var last = System.currentTimeMillis()
        while (scope.isActive) {
            delay(1000)
            // The failure runs in a new coroutine because fail calls stopAll, which cancels the
            // ticker, and that is the coroutine running this loop. The identity check drops the
            // failure if a later command has already replaced or stopped this core.
            if (!c.isRunning) {
                scope.launch { queue.withLock { if (core === c) fail("Ядро Xray остановилось") } }
                return
            }
            val now = System.currentTimeMillis()
            val elapsed = (now - last).coerceAtLeast(1)
            last = now
            // The values are added to the session and lifetime totals, so each one is taken as the
            // bytes moved since the previous query.
            val up = c.queryStats("proxy", "uplink")
            val down = c.queryStats("proxy", "downlink")
            VpnController.upSpeed.value = up * 1000 / elapsed
            VpnController.downSpeed.value = down * 1000 / elapsed
            VpnController.sessionUp.value += up
            VpnController.sessionDown.value += down
            // Only the last 60 up/down pairs are kept, about one minute at one poll per second.
            VpnController.history.value = (VpnController.history.value + (VpnController.upSpeed.value to VpnController.downSpeed.value)).takeLast(60)
            Prefs.totalUp = Prefs.totalUp + up
            Prefs.totalDown = Prefs.totalDown + down
            notify(if (Prefs.showSpeedInNotification) "↓ ${formatSpeed(VpnController.downSpeed.value)} · ↑ ${formatSpeed(VpnController.upSpeed.value)}" else "Подключено")
            GloryWidgets.refresh(this, onlyIfPlaced = true)
        }
    }

    /** Обход без VPN-сервера: TUN, DpiBypass.domains → фрагментация, остальное напрямую. */
    private suspend fun startBypass() {
        // On failure the message goes to VpnController.error and the service finishes; unlike
        // fail, there is no kill switch and no fallback here.
        stopAll()
        try {
            startCore(XrayConfig.buildBypass())
        } catch (e: Exception) {
            VpnController.error.value = "Не удалось включить обход: ${e.message}"
            stopAll()
            return finish()
        }
        VpnController.bypass.value = true
        // startForeground is called again so the notification shows the bypass wording, including
        // when bypass follows a stopped VPN.
        startForeground(NOTIFICATION_ID, notification("Обход Discord и YouTube"))
        GloryWidgets.refresh(this)
    }

    /** Ядро и TUN; перед каждым запуском ядра — ensureCore и XrayLog.prepare. */
    private suspend fun startCore(config: String): CoreController {
        // ensureCore and XrayLog.prepare run before every launch, not once per service instance.
        GloryApp.ensureCore(this)
        XrayLog.prepare()
        // establish returns null when VPN permission is missing; the exception reaches the
        // caller's catch.
        val fd = establishTun() ?: throw IllegalStateException("нет разрешения на VPN")
        tun = fd
        // core is assigned only after startLoop returns, so a loop that throws leaves core null
        // while tun is set.
        return Libv2ray.newCoreController(callbacks).also { it.startLoop(config, fd.fd); core = it }
    }

    private fun establishTun(): ParcelFileDescriptor? {
        // A /30 IPv4 address with a default route sends all IPv4 traffic into the TUN. DNS points
        // at GeminiDns.TUN_DNS, which the core answers through its dns-out rule.
        val b = Builder().setSession("Glory").setMtu(XrayConfig.TUN_MTU)
            .addAddress("10.10.14.1", 30).addRoute("0.0.0.0", 0).addDnsServer(GeminiDns.TUN_DNS)
        // The IPv6 default route is added only when IPv6 is enabled; otherwise IPv6 traffic is not
        // routed into the TUN.
        if (Prefs.ipv6) b.addAddress("fd00:10:10:14::1", 126).addRoute("::", 0)
        // 1 — все, кроме списка; 2 — только список. Само приложение (olcRTC, сокеты ядра) мимо TUN.
        when (Prefs.perAppMode) {
            // runCatching skips list entries that are not installed packages, which would
            // otherwise throw.
            2 -> Prefs.perAppList.forEach { runCatching { b.addAllowedApplication(it) } }
            else -> {
                if (Prefs.perAppMode == 1) Prefs.perAppList.forEach { runCatching { b.addDisallowedApplication(it) } }
                b.addDisallowedApplication(packageName)
            }
        }
        return b.establish()
    }

    /** Останавливает ядро, olcRTC и TUN; итоги сессии — в Prefs. */
    private fun stopAll() {
        // since is read before it is reset to 0, so the session length can still be added to
        // Prefs.totalTimeMs.
        val since = VpnController.connectedSince.value
        // Both state changes are skipped when already DISCONNECTED, so a redundant stopAll emits
        // no transient state and no widget refresh.
        if (VpnController.state.value != VpnState.DISCONNECTED) setState(VpnState.DISCONNECTING)
        ticker?.cancel()
        ticker = null
        // runCatching lets cleanup go on when stopping a core that has already died throws.
        runCatching { core?.stopLoop() }
        core = null
        activeCore = null
        activeServerId = null
        OlcRtc.stop()
        runCatching { tun?.close() }
        tun = null
        VpnController.bypass.value = false
        VpnController.blocked.value = false
        VpnController.connectedSince.value = 0
        VpnController.upSpeed.value = 0
        VpnController.downSpeed.value = 0
        // since is non-zero only after a connect reached CONNECTED; bypass never sets
        // connectedSince, so bypass adds no time and sends no disconnect event.
        if (since > 0) {
            Prefs.totalTimeMs = Prefs.totalTimeMs + (System.currentTimeMillis() - since)
            scope.launch { Remote.event("disconnect") }
        }
        if (VpnController.state.value != VpnState.DISCONNECTED) setState(VpnState.DISCONNECTED)
    }

    /** Ошибка подключения. С kill switch TUN остаётся поднятым и трафик блокируется. */
    private suspend fun fail(message: String) {
        VpnController.error.value = message
        // With the kill switch on, the TUN is detached so stopAll cannot close it, then reattached
        // below. It is null, and nothing gets blocked, when the failure came before any TUN was
        // opened.
        val kept = if (Prefs.killSwitch) tun.also { tun = null } else null
        stopAll()
        if (kept == null) return afterStop()
        // An open TUN with no core reading it is what blocks traffic. It stays so, with blocked =
        // true, until the next command's stopAll closes it.
        tun = kept
        VpnController.blocked.value = true
        notify("VPN отключился — трафик заблокирован")
    }

    /** После остановки VPN: снова обход, если он включён, иначе сервис завершается. */
    private suspend fun afterStop() {
        if (Prefs.dpiEnabled) startBypass() else finish()
    }

    private fun finish() {
        // STOP_FOREGROUND_REMOVE drops the notification together with the foreground state before
        // the service stops.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun setState(s: VpnState) {
        VpnController.state.value = s
        // Every state change also refreshes the widgets.
        GloryWidgets.refresh(this)
    }

    private fun notification(text: String): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on current Android versions.
        val open = PendingIntent.getActivity(this, 1, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // The server name becomes the title while connected or blocked; otherwise the app name is
        // shown.
        val title = if (VpnController.isActive || VpnController.blocked.value) VpnController.serverName.value else "Glory VPN"
        return Notification.Builder(this, GloryApp.CHANNEL_VPN)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(open).build()
    }

    private fun notify(text: String) {
        // Reusing NOTIFICATION_ID replaces the foreground notification instead of posting a second
        // one.
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(text))
    }

    companion object {
        const val ACTION_START = "com.valvidex.vpn.START"
        const val ACTION_STOP = "com.valvidex.vpn.STOP"
        const val ACTION_RESTART = "com.valvidex.vpn.RESTART"
        const val ACTION_START_BYPASS = "com.valvidex.vpn.START_BYPASS"
        const val ACTION_STOP_BYPASS = "com.valvidex.vpn.STOP_BYPASS"
        private const val NOTIFICATION_ID = 1

        /** Сервер и ядро текущего подключения (для замера задержки через живое ядро). */
        @Volatile
        var activeServerId: String? = null
            private set

        @Volatile
        var activeCore: CoreController? = null
            private set
    }
}
