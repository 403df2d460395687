// Stand-ins for two system parts the phone gives the app (registered in robolectric.properties):
// - the TUN: VpnService.Builder (the real one asks the system's VPN manager through hidden calls).
//   establish() returns a descriptor (of /dev/null: packets written vanish, reads see none) and
//   records what the app asked for in ShadowVpnBuilder.last;
// - the quick-settings panel's "open the app and collapse" for a tile (the real one calls the
//   system UI service): it sends the PendingIntent the tile gives.
package stubs.device

import android.app.PendingIntent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.service.quicksettings.TileService
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowTileService

/** One established TUN: what the app set on the builder, and the descriptor it got. */
data class Tun(
    val session: String?, val mtu: Int, val addresses: List<String>, val routes: List<String>,
    val dnsServers: List<String>, val allowed: List<String>, val disallowed: List<String>,
    val fd: ParcelFileDescriptor,
)

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject lateinit var real: VpnService.Builder
    private var session: String? = null
    private var mtu = 0
    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val dns = mutableListOf<String>()
    private val allowed = mutableListOf<String>()
    private val disallowed = mutableListOf<String>()

    @Implementation fun setSession(s: String): VpnService.Builder = real.also { session = s }
    @Implementation fun setMtu(m: Int): VpnService.Builder = real.also { mtu = m }
    @Implementation fun addAddress(a: String, prefix: Int): VpnService.Builder = real.also { addresses += "$a/$prefix" }
    @Implementation fun addRoute(a: String, prefix: Int): VpnService.Builder = real.also { routes += "$a/$prefix" }
    @Implementation fun addDnsServer(a: String): VpnService.Builder = real.also { dns += a }
    @Implementation fun addAllowedApplication(p: String): VpnService.Builder = real.also { allowed += p }
    @Implementation fun addDisallowedApplication(p: String): VpnService.Builder = real.also { disallowed += p }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val fd = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
        return fd.also { last = Tun(session, mtu, addresses.toList(), routes.toList(), dns.toList(), allowed.toList(), disallowed.toList(), it) }
    }

    companion object {
        /** The last TUN established (null: none yet in this test). */
        @JvmStatic @Volatile var last: Tun? = null

        @JvmStatic @Resetter fun reset() { last = null }
    }
}

@Implements(TileService::class)
class ShadowTile : ShadowTileService() {
    @Implementation
    fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
}
