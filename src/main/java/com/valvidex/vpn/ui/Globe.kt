package com.valvidex.vpn.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.ui.theme.LocalPalette
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

// Dot-matrix globe. Dots sit on a lat/lon lattice whose longitude step widens with
// 1/cos(lat) for even density; land comes from a coarse 10° grid. The globe spins
// while idle; once connected the camera turns to the route and a dot flies from the
// source pin to the destination pin, which then pulses. Prefs.animations off freezes
// the motion.

private const val PI = Math.PI.toFloat()

// Land grid: one row per 10° of latitude from 90°N, each row lists ranges of 10°
// longitude columns counted from 180°W.
private val LAND: Array<List<IntRange>> = arrayOf(
    listOf(9..15),                                                       // 90
    listOf(1..3, 5..15, 19..20, 23..35),                                 // 80
    listOf(1..11, 13..16, 18..35),                                       // 70
    listOf(5..12, 17..31, 33..34),                                       // 60
    listOf(5..12, 17..30, 32..32),                                       // 50
    listOf(6..10, 17..31),                                               // 40
    listOf(7..9, 16..29),                                                // 30
    listOf(7..9, 16..22, 25..25, 27..28, 30..30),                        // 20
    listOf(10..12, 16..22, 26..26, 28..30),                              // 10
    listOf(10..14, 19..21, 28..32),                                      // 0
    listOf(10..13, 19..22, 30..32),                                      // -10
    listOf(11..13, 19..22, 29..33),                                      // -20
    listOf(10..12, 19..20, 29..33, 35..35),                              // -30
    listOf(10..11, 32..32, 34..35),                                      // -40
    listOf(10..11),                                                      // -50
)

private fun isLand(lat: Float, lon: Float): Boolean {
    // Truncation maps lat 84 to row 0 and -57.5 to row 14. For example, lat 51.5 gives row 3 and
    // lon -0.1 gives column 17, which falls in 17..31, so it is land.
    val r = ((90f - lat) / 10f).toInt()
    if (r !in LAND.indices) return false
    // The clamp keeps lon = 180 and slightly-below -180 starts inside columns 0..35.
    val c = (((lon + 180f) / 10f)).toInt().coerceIn(0, 35)
    return LAND[r].any { c in it }
}

private data class Vec(val x: Float, val y: Float, val z: Float)

/**
 * LAND must stay declared above this list, since top-level properties initialise in file order and
 * every dot calls isLand here. Bands run from -57.5° up to 80.5°, the last value below 84.
 */
private val GLOBE_DOTS: List<Triple<Float, Float, Boolean>> = buildList {
    val latStep = 4.6f
    var lat = -57.5f
    while (lat < 84f) {
        // longitude step widened by cos(lat) → uniform areal density
        val lonStep = 4.6f / max(cos(PI * lat / 180f), 0.2f)
        // Kotlin % keeps the sign of lat, so southern bands can start a little west of -180°.
        // isLand clamps that column to 0.
        var lon = -180f + ((lat * 7f) % lonStep)          // per-band phase offset
        while (lon < 180f) { add(Triple(lat, lon, isLand(lat, lon))); lon += lonStep }
        lat += latStep
    }
}

// Unit vectors of every dot, kept as separate arrays so the draw loop reads plain floats.
private val DOT_COUNT = GLOBE_DOTS.size
private val DOT_X = FloatArray(GLOBE_DOTS.size) { i -> toVec(GLOBE_DOTS[i].first, GLOBE_DOTS[i].second).x }
private val DOT_Y = FloatArray(GLOBE_DOTS.size) { i -> toVec(GLOBE_DOTS[i].first, GLOBE_DOTS[i].second).y }
private val DOT_Z = FloatArray(GLOBE_DOTS.size) { i -> toVec(GLOBE_DOTS[i].first, GLOBE_DOTS[i].second).z }
private val DOT_LAND = BooleanArray(GLOBE_DOTS.size) { GLOBE_DOTS[it].third }

private fun toVec(lat: Float, lon: Float): Vec {
    val λ = PI * lon / 180f; val φ = PI * lat / 180f
    // Lon 0, lat 0 maps to (0, 0, 1), the +z axis that faces the viewer at zero camera rotation.
    return Vec(cos(φ) * sin(λ), sin(φ), cos(φ) * cos(λ))
}

private fun slerp(a: Vec, b: Vec, t: Float): Vec {
    // Rounding can push the dot product just past ±1, where acos returns NaN.
    val d = acos((a.x * b.x + a.y * b.y + a.z * b.z).coerceIn(-1f, 1f))
    // Near-identical vectors would divide by sin(d) ≈ 0.
    if (d < 1e-4f) return a
    val s = sin(d)
    val ka = sin((1 - t) * d) / s; val kb = sin(t * d) / s
    return Vec(a.x * ka + b.x * kb, a.y * ka + b.y * kb, a.z * ka + b.z * kb)
}

@Composable
fun Globe(
    from: Pair<Float, Float>,           // user location (visible while idle)
    to: Pair<Float, Float>?,            // active server location
    connected: Boolean,
    connecting: Boolean,
    modifier: Modifier = Modifier,
) {
    val p = LocalPalette.current
    val t = remember { mutableFloatStateOf(0f) }
    // Time base — freezes when Prefs.animations off.
    LaunchedEffect(Unit) {
        val start = withFrameMillis { it }
        while (true) {
            if (!Prefs.animations.value) { delay(500); continue }
            // t is seconds since the first frame. When animations are off it holds its last value.
            withFrameMillis { t.floatValue = (it - start) / 1000f }
            delay(28)
        }
    }

    // View camera. lon -> center meridian; lat -> vertical position; zoom scale.
    val camLon = remember { Animatable(from.second - 30f) }
    // The camera tilts only 55% of the target latitude. Source lat 50 gives camLat 27.5, so the
    // pin sits above centre.
    val camLat = remember { Animatable(from.first * 0.55f) }
    val camS = remember { Animatable(1f) }
    // Flight progress; starts at 1 if we open already-connected (no fake re-flight).
    val prog = remember { Animatable(if (connected) 1f else 0f) }
    // The burst needs flightEnd ≥ 0, so either negative value suppresses it until a real flight
    // lands.
    val flightEnd = remember { mutableFloatStateOf(if (connected) -10f else -1f) }

    // Camera: frame the route and fly when connected; otherwise re-centre on the source
    // and keep spinning.
    LaunchedEffect(connected, to) {
        if (connected && to != null) {
            // Fly to destination: reset zoom, frame the midpoint of the route.
            camS.snapTo(1f)
            camLat.snapTo(((from.first + to.first) / 2f).coerceIn(-40f, 60f) * 0.55f)
            // These run one after another, and flightEnd is set only once the flight completes. A
            // disconnect mid-flight cancels this and the burst never fires.
            camLon.animateTo(shortest(camLon, midLon(from.second, to.second)), tween(1100, easing = FastOutSlowInEasing))
            // Opened already connected (flightEnd -10): the route is shown as landed, with no
            // flight; a later destination flies.
            if (flightEnd.floatValue != -10f) {
                prog.snapTo(0f); prog.animateTo(1f, tween(1500, easing = FastOutSlowInEasing))
                flightEnd.floatValue = t.floatValue
            } else flightEnd.floatValue = -1f
        } else {
            prog.snapTo(0f); flightEnd.floatValue = -1f
            // The spin loop starts only after both 900 ms settle animations finish.
            coroutineScope {
                launch { camS.animateTo(1f, tween(900, easing = FastOutSlowInEasing)) }
                launch { camLat.animateTo(from.first.coerceIn(-40f, 60f) * 0.55f, tween(900)) }
            }
            while (true) {
                // Spin only while animations are enabled; otherwise just poll.
                if (Prefs.animations.value) camLon.snapTo(camLon.value + 0.24f)
                delay(33)
            }
        }
    }

    Canvas(modifier) {
        val w = size.width; val hgt = size.height
        clipRect(0f, 0f, w, hgt, ClipOp.Intersect) {
            val ink = p.primary; val body = p.text
            // Globe radius grows with the zoom scale.
            val r = minOf(w, hgt) / 2f * .92f * camS.value
            val c = Offset(w / 2f, hgt / 2f)
            val λ0 = camLon.value; val φ0 = camLat.value

            // Outer glow
            drawCircle(Brush.radialGradient(listOf(ink.copy(alpha = .20f), Color.Transparent), c, r * 1.35f), r * 1.35f, c)
            // Offsetting the centre up-left by 0.3r puts the highlight on that side.
            drawCircle(Brush.radialGradient(listOf(body.copy(alpha = .07f), body.copy(alpha = .02f)), Offset(c.x - .3f * r, c.y - .3f * r), r * 1.4f), r, c)
            drawCircle(body.copy(alpha = .14f), r, c, style = Stroke(1f * density))

            // Dots: sphere shading, ocean dots thinned to every third. Rotation terms are
            // computed once per frame.
            val dotPx = r * 0.0125f
            val λR = -PI * λ0 / 180f; val cl = cos(λR); val sl = sin(λR)
            val φR = PI * φ0 / 180f; val cp = cos(φR); val sp = sin(φR)
            for (i in 0 until DOT_COUNT) {
                val x0 = DOT_X[i]; val y0 = DOT_Y[i]; val z0 = DOT_Z[i]
                val x1 = x0 * cl + z0 * sl; val z1 = -x0 * sl + z0 * cl
                val z2 = y0 * sp + z1 * cp
                if (z2 <= 0f) continue
                // The back-face test runs before thinning. Ocean dots survive only at indices
                // divisible by 3.
                val land = DOT_LAND[i]; if (!land && i % 3 != 0) continue
                val y2 = y0 * cp - z1 * sp
                val pos = Offset(c.x + x1 * r, c.y - y2 * r)
                // Shade runs from 0.25 at the limb to 1.0 facing the viewer.
                val shade = .25f + .75f * z2
                if (land) {
                    drawCircle(body.copy(alpha = shade * .62f), (.8f + .5f * z2) * dotPx, pos)
                } else drawCircle(body.copy(alpha = shade * .10f), .6f * dotPx, pos)
            }

            // Pins and markers are sized from the unzoomed radius.
            val pinR = r / camS.value

            // Source pin (where you are): swelling ring + dot.
            val fromXYZ = toVec(from.first, from.second)
            val fp = project(λ0, φ0, c, r, fromXYZ)
            if (fp.second > 0) {
                // The 1.6 s cycle takes the ring from 0.03 to 0.11·pinR while alpha falls from 0.5
                // to 0.
                val swell = (t.floatValue % 1.6f) / 1.6f
                drawCircle(body.copy(alpha = (1f - swell) * .5f), .08f * pinR * swell + pinR * .03f, fp.first, style = Stroke(1.2f * density))
                drawCircle(body, pinR * .028f, fp.first)
            }

            // Destination pin + the route arc, lifted above the surface by a sine profile.
            if (to != null) {
                val toXYZ = toVec(to.first, to.second)
                val dp = project(λ0, φ0, c, r, toXYZ)
                val active = connected || connecting
                // While connecting, the preview loops every 1/0.6 ≈ 1.67 s.
                val tp = if (connected) prog.value else if (connecting) (t.floatValue * .6f) % 1f else 0f
                // Route arc + traveling dot.
                if (active) {
                    var prev: Offset? = null
                    val steps = 48
                    for (i in 0..steps) {
                        // The 0.001 tolerance keeps the sample at f == tp under float rounding, so
                        // the arc grows with tp.
                        val f = i / steps.toFloat(); if (f > tp + .001f) break
                        // Lift is 1.0 at both ends so the arc meets the pins, and 1.22 at the
                        // midpoint.
                        val lift = 1f + .22f * sin(f * PI)   // above the surface
                        val pt = project(λ0, φ0, c, r, slerp(fromXYZ, toXYZ, f), lift)
                        val px = pt.first
                        if (prev != null && pt.third) drawLine(p.primary.copy(alpha = if (connected) .85f else .45f), prev, px, strokeWidth = 2f * density, cap = StrokeCap.Round)
                        // Resetting prev on a hidden sample stops the line from bridging an
                        // occluded stretch.
                        prev = if (pt.third) px else null
                    }
                    if (tp < 1f) {
                        val lift = 1f + .22f * sin(tp * PI)
                        val pt = project(λ0, φ0, c, r, slerp(fromXYZ, toXYZ, tp), lift)
                        if (pt.third) {
                            drawCircle(Brush.radialGradient(listOf(Color.White, p.primary.copy(alpha = .6f), Color.Transparent), pt.first, pinR * .09f), pinR * .09f, pt.first)
                            drawCircle(Color.White, pinR * .022f, pt.first)
                        }
                    }
                    // Landing shimmer once connected (dots twinkling along the line)
                    if (connected && tp >= 1f) for (k in 0..2) {
                        // Three dots are spaced a third apart with a period of about 2.2 s.
                        // sin(f·π) fades each to zero at the pins.
                        val f = ((t.floatValue * .45f) + k / 3f) % 1f
                        val pt = project(λ0, φ0, c, r, slerp(fromXYZ, toXYZ, f), 1f + .22f * sin(f * PI))
                        if (pt.third) drawCircle(Color.White.copy(alpha = .9f * sin(f * PI)), .014f * pinR, pt.first)
                    }
                }
                // Destination pin — pulses continuously while you're connected: expanding ring,
                // glow halo, and rotating sparkle so arrival reads as alive, not a static dot.
                if (dp.second > 0 || connected) {
                    val arrived = connected && tp >= 1f
                    val pinCol = if (arrived) p.primary else body.copy(alpha = .55f)
                    if (arrived) {
                        // The ring repeats every 2 s, growing from 0.035 to 0.165·pinR while
                        // fading.
                        val ph = (t.floatValue % 2.0f) / 2.0f
                        drawCircle(p.primary.copy(alpha = (1f - ph) * .6f), .035f * pinR + .13f * pinR * ph, dp.first, style = Stroke(1.5f * density))
                        drawCircle(Brush.radialGradient(listOf(p.primary.copy(alpha = .55f), Color.Transparent), dp.first, pinR * .11f), pinR * .11f, dp.first)
                    }
                    drawCircle(pinCol, pinR * .030f, dp.first)
                    if (arrived) {
                        // Arrival burst for 0.9s after landing, then a steady breathing sparkle.
                        val burstAge = t.floatValue - flightEnd.floatValue
                        if (flightEnd.floatValue >= 0f && burstAge in 0f..0.9f) burst(dp.first, pinR, burstAge / 0.9f, p.primary)
                        // This cycle lasts about 2 s, while the sparkle turns 20° per second.
                        val tw = (sin(t.floatValue * 3.1f) + 1f) / 2f             // 0..1
                        sparkle(dp.first, r * (.05f * tw + .06f), Color.White.copy(alpha = .35f + .6f * tw), t.floatValue * 20f)
                    }
                }
            }
        }
    }
}

// Two-rotation projection: by meridian (lon) then parallel (lat). Returns position,
// depth z (>0 = facing viewer), and whether it is visible.
private fun project(λ0: Float, φ0: Float, c: Offset, r: Float, v: Vec, scale: Float = 1f): Triple<Offset, Float, Boolean> {
    // This is the same rotation the dot loop inlines. A point at lon λ0 and lat φ0 lands at the
    // centre, and x = cos(lat)·sin(lon − λ0), so eastward is to the right.
    val λR = -PI * λ0 / 180f
    val x = v.x * cos(λR) + v.z * sin(λR)
    val z = -v.x * sin(λR) + v.z * cos(λR)
    val φR = PI * φ0 / 180f
    val y = v.y * cos(φR) - sin(φR) * z
    val zz = v.y * sin(φR) + z * cos(φR)
    // When scale>1 allow points slightly beyond the limb (they're over space, not hidden by
    // the planet's back). Solid planet-body rejection stays when scale==1 (back hemisphere).
    val pos = Offset(c.x + x * r * scale, c.y - r * y * scale)
    // With lift 1.22, a point behind the globe but outside the disc still draws, so the arc can
    // curve over the limb.
    val visible = zz > 0f || (scale > 1f && (x * x + y * y) * scale * scale > 1f)
    return Triple(pos, zz, visible)
}

// ── Arrival burst at the pin; p is the normalized phase 0→1. ──

private fun DrawScope.burst(c: Offset, r: Float, p: Float, col: Color) {
    // The ring grows from 0.04r to 0.34r as its stroke thins and alpha falls to 0.
    drawCircle(col.copy(alpha = (1f - p)), r * (.04f + .3f * p), c, style = Stroke((.5f + 3f * (1f - p)) * density))
    repeat(8) { k ->
        val ang = (k * PI / 4f); val r0 = (.18f * p + .05f) * r; val r1 = (.08f + .3f * p) * r
        drawLine(Color.White.copy(alpha = (1f - p)), Offset(c.x + cos(ang) * r0, c.y + sin(ang) * r0), Offset(c.x + cos(ang) * r1, c.y + sin(ang) * r1), strokeWidth = (.6f + 2f * (1f - p)) * density, cap = StrokeCap.Round)
    }
}

private fun DrawScope.sparkle(c: Offset, len: Float, col: Color, angDeg: Float) {
    rotate(angDeg, c) {
        drawLine(col, Offset(c.x - len, c.y), Offset(c.x + len, c.y), strokeWidth = 1.4f * density, cap = StrokeCap.Round)
        drawLine(col, Offset(c.x, c.y - len), Offset(c.x, c.y + len), strokeWidth = 1.4f * density, cap = StrokeCap.Round)
        // Diagonals are 45% of the arm length at 60% alpha.
        val d = len * .45f
        drawLine(col.copy(alpha = col.alpha * .6f), Offset(c.x - d, c.y - d), Offset(c.x + d, c.y + d), strokeWidth = 1f * density, cap = StrokeCap.Round)
        drawLine(col.copy(alpha = col.alpha * .6f), Offset(c.x - d, c.y + d), Offset(c.x + d, c.y - d), strokeWidth = 1f * density, cap = StrokeCap.Round)
    }
}

private fun len(v: Offset) = sqrt(v.x * v.x + v.y * v.y)

// Shortest wrap delta between two longitudes, then midpoint.
private fun midLon(a: Float, b: Float): Float {
    // For example, a = 170 and b = -170 gives d = 20, so the midpoint is 180.
    var d = b - a
    while (d > 180f) d -= 360f
    while (d < -180f) d += 360f
    return a + d / 2f
}

// Coerce 'target' to the camera's nearest unwrapped path (+/- 360) so animation takes
// the short way and never spans 360.
private fun shortest(cur: Animatable<Float, AnimationVector1D>, target: Float): Float {
    var t = target
    // camLon grows without bound while spinning. For example, cur 170 and target -170 gives 190, a
    // 20° turn instead of 340°.
    while (t - cur.value > 180f) t -= 360f
    while (t - cur.value < -180f) t += 360f
    return t
}
