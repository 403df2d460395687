package com.valvidex.vpn.core

/**
 * Four connection phases. VpnController.isActive treats CONNECTING and CONNECTED as active.
 */
enum class VpnState { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }
