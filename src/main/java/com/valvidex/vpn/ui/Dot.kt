package com.valvidex.vpn.ui

/**
 * A single particle: position, radius, speed and phase offset.
 */
internal class Dot(val x: Float, val y: Float, val r: Float, val speed: Float, val phase: Float)
