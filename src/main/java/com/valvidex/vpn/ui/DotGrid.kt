package com.valvidex.vpn.ui

/**
 * A grid of w by h cells, each either on or off.
 */
private class DotGrid(val w: Int, val h: Int, val on: BooleanArray)
