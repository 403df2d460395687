package com.valvidex.vpn.data

/** Sentinel id for the admin-managed subscription. */
const val ADMIN_SUB_ID = "admin"

/** Ping sentinel values. */
const val PING_UNKNOWN = -1
/**
 * These are negative, so they never clash with a real, non-negative ping.
 */
const val PING_TESTING = -2
const val PING_FAIL = -3
