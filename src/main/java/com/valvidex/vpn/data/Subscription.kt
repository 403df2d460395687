/*
 * Serializable record of one subscription with its name, URL and usage counters; each new instance
 * gets a random UUID id unless one is given.
 */
package com.valvidex.vpn.data

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Subscription(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val url: String,
    val upload: Long = 0,
    val download: Long = 0,
    val total: Long = 0,
    val expire: Long = 0,
    val updatedAt: Long = 0,
    val supportUrl: String = "",
    val announce: String = "",
)
