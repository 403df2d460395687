package com.valvidex.vpn.ui

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.valvidex.vpn.core.VpnController
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.net.Remote
import com.valvidex.vpn.ui.theme.GloryTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // Если разрешение дали после попытки включить обход — запускаем его сразу
        val wantedBypass = pendingBypass
        // Cleared before acting on the result, so a later full-VPN permission result is never
        // taken for a bypass request.
        pendingBypass = false
        if (result.resultCode == RESULT_OK) {
            if (wantedBypass) VpnController.startBypass(this) else VpnController.start(this)
        } else {
            // toggleDpi already set the flag on before asking, so a refusal switches it back off
            // to keep the setting in line with what is running.
            if (wantedBypass) Prefs.dpiEnabled = false
            toast("Разрешение на VPN не выдано")
        }
    }
    private var pendingBypass = false

    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    /** Кнопка Discord/YouTube: включает или выключает локальный обход БЕЗ VPN. */
    fun toggleDpi() {
        val turningOn = !Prefs.dpiEnabled
        // The flag is saved before the permission check; only the refusal path in vpnPermission
        // reverts it.
        Prefs.dpiEnabled = turningOn
        if (!turningOn) {
            VpnController.stopBypass(this)
            toast("Discord · YouTube: обход выключен")
            return
        }
        // While the VPN is active, the flag stays on but no bypass is started here.
        if (VpnController.isActive) {
            toast("Сейчас всё идёт через VPN — Discord и YouTube работают. Обход включится сам, когда выключите VPN")
            return
        }
        val prep = VpnService.prepare(this)
        if (prep != null) {
            pendingBypass = true
            vpnPermission.launch(prep)
        } else {
            VpnController.startBypass(this)
        }
        // Shown on both paths, including while the permission dialog is still open.
        toast("Discord и YouTube — без VPN. Если не открываются, смените стратегию в настройках")
    }

    fun toggleVpn() {
        if (VpnController.isActive) { VpnController.stop(this); return }
        if (Repo.selected() == null) { toast("Сначала добавьте сервер"); return }
        Remote.maintenance.value?.let { toast(it); return }
        val prep = VpnService.prepare(this)
        // pendingBypass stays false here, so a granted result starts the full VPN.
        if (prep != null) { vpnPermission.launch(prep); return }
        VpnController.start(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)

        // Only on first creation, so a recreated activity does not import the same link again.
        if (savedInstanceState == null) handleIntent(intent)

        // пинг каждые 30 с, пока приложение открыто
        lifecycleScope.launch {
            // The loop is cancelled on stop and restarted on start, so the heartbeat runs only
            // while the UI is visible. It fires immediately each time.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (isActive) { Remote.heartbeat(this@MainActivity, true); delay(30_000) }
            }
        }

        // Автовключение VPN или, если он не нужен, обхода
        if (savedInstanceState == null && Prefs.autoConnect && !VpnController.isActive &&
            Repo.selected() != null && VpnService.prepare(this) == null
        ) {
            // Runs only when permission is already granted, so no dialog appears at launch.
            VpnController.start(this)
        } else if (savedInstanceState == null && Prefs.dpiEnabled && !VpnController.isActive &&
            !VpnController.bypass.value && VpnService.prepare(this) == null
        ) {
            VpnController.startBypass(this)
        }

        Prefs.markVisualPending()
        setContent { GloryTheme { GloryRoot(this@MainActivity) } }
    }

    override fun onStop() {
        super.onStop()
        Prefs.confirmVisual()
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleIntent(intent) }

    private fun handleIntent(intent: Intent?) {
        val text = when (intent?.action) {
            Intent.ACTION_VIEW -> intent.dataString
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            else -> null
        } ?: return
        // The match ignores case, and "http" also covers "https". Any other text is imported as
        // raw server entries.
        val isSub = text.startsWith("glory://", true) || text.startsWith("http", true)
        if (isSub) toast("Glory: добавляю подписку…")
        // сразу открываем вкладку серверов
        openServersTab.value = true
        lifecycleScope.launch {
            if (isSub) {
                runCatching { Repo.importLink(text) }
                    .onSuccess {
                        // Falls back to an empty host when there is no subscription URL or it
                        // cannot be parsed.
                        val host = it.subUrl?.let { url -> runCatching { Uri.parse(url).host }.getOrNull() } ?: ""
                        longToast(when {
                            it.subUrl == null -> "Добавлено серверов: ${it.servers}"
                            it.existed -> "Подписка $host уже была в Glory — обновлена: ${it.servers} серверов"
                            else -> "Подписка $host добавлена: ${it.servers} серверов"
                        })
                    }
                    .onFailure { longToast(it.message ?: "Не удалось добавить подписку") }
            } else {
                runCatching { Repo.importText(text) }
                    .onSuccess {
                        // Zero means every server in the text was already present.
                        toast(if (it > 0) "Добавлено серверов: $it" else "Эти серверы уже есть в Glory")
                    }
                    .onFailure { toast(it.message ?: "Не удалось импортировать") }
            }
        }
    }

    /** Как toast, но длинный: длинные сообщения успевают прочитаться. */
    private fun longToast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    companion object {
        /** Сигнал: открыть вкладку «Серверы». */
        val openServersTab = MutableStateFlow(false)
    }
}
