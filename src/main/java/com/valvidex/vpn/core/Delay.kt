/*
 * Measures one server's latency, or every server's, and stores the results in Repo. test tries
 * each probe URL in turn, through the running core when the profile is the active one and
 * otherwise through a separate delay-only config. testAll runs test for every server, at most six
 * at a time.
 */
package com.valvidex.vpn.core

import android.content.Context
import com.valvidex.vpn.GloryApp
import com.valvidex.vpn.data.PING_FAIL
import com.valvidex.vpn.data.PING_TESTING
import com.valvidex.vpn.data.PING_UNKNOWN
import com.valvidex.vpn.data.Repo
import com.valvidex.vpn.data.ServerProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import libv2ray.Libv2ray

object Delay {
    // Сначала 204-эндпоинт Google, если не прошло — запасной Cloudflare.
    private val TEST_URLS = listOf(
        "https://www.gstatic.com/generate_204",
        "https://cp.cloudflare.com/generate_204",
    )

    /** Замер задержки до сервера. -1 — olcrtc-сервер не запущен, -3 — ни один замер не удался. */
    suspend fun test(ctx: Context, p: ServerProfile): Int = withContext(Dispatchers.IO) {
        // An olcrtc profile is measured only while OlcRtc runs and that profile is active;
        // otherwise the result is PING_UNKNOWN and the core is never touched.
        if (p.protocol == "olcrtc" && (!OlcRtc.isRunning() || GloryVpnService.activeServerId != p.id)) {
            return@withContext PING_UNKNOWN
        }
        GloryApp.ensureCore(ctx)
        val liveCore = GloryVpnService.activeCore
        for (url in TEST_URLS) {
            val ms = runCatching {
                // Any exception becomes -1, so a failure on the first URL moves on to the second.
                if (liveCore != null && GloryVpnService.activeServerId == p.id) liveCore.measureDelay(url)
                else Libv2ray.measureOutboundDelay(XrayConfig.buildForDelay(p), url)
            }.getOrDefault(-1L)
            // Only a positive value is accepted; zero or negative falls through, and if both URLs
            // fail the result is PING_FAIL.
            if (ms > 0) return@withContext ms.toInt()
        }
        PING_FAIL
    }

    /** Замер всех серверов параллельно (до 6 за раз). */
    suspend fun testAll(ctx: Context, list: List<ServerProfile>) = coroutineScope {
        val sem = Semaphore(6)
        // Every server is marked as testing before measuring starts, so servers still waiting for
        // a permit show that state too.
        list.forEach { Repo.setPing(it.id, PING_TESTING) } // «проверка…»
        list.map { s ->
            async { sem.withPermit { Repo.setPing(s.id, test(ctx, s)) } }
        }.awaitAll()
    }
}
