package com.valvidex.vpn.ui.screens

import android.content.Context

import androidx.compose.runtime.State

import com.valvidex.vpn.core.Delay
import com.valvidex.vpn.data.ServerProfile

// Запускает тест задержки всех серверов: Delay.testAll с текущим списком.
class LatencyTestRunner(
    private val ctx: Context,
    private val servers: State<List<ServerProfile>>
) {

    suspend fun run(): Unit {
        // The list is read once when run starts, so later changes to it are not tested.
        Delay.testAll(ctx, servers.value)
    }
}
