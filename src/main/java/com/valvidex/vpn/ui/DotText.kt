package com.valvidex.vpn.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.ui.theme.LocalPalette

import kotlin.math.ceil
import kotlin.math.max

/*
 * A tiny dot-matrix bitmap font. Text is rasterized once via Paint, its opaque pixels become round dots,
 * and a left-to-right beam reveals them.
 */
private class DotGrid(val w: Int, val h: Int, val on: BooleanArray)

// Rasterized strings are pure and re-used constantly (status words, sub-captions) — memoize them in a
// small bounded, thread-safe LRU so recompositions don't re-run Paint/getPixels.
private val glyphCache = object : LinkedHashMap<String, DotGrid>(32, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, DotGrid>?): Boolean = size > 48
}

private fun rasterize(text: String, rows: Int): DotGrid = synchronized(glyphCache) {
    // Rows is part of the key so the same text at different sizes gets separate grids.
    val key = "$rows|$text"
    glyphCache.getOrPut(key) {
        val paint = Paint().apply {
            isAntiAlias = false
            isSubpixelText = false
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textSize = rows.toFloat()
        }
        val fm = paint.fontMetrics
        // Width is at least 2 columns, even for empty text.
        val width = max(ceil(paint.measureText(text)).toInt(), 1) + 1
        val height = max(ceil(fm.descent - fm.ascent).toInt(), 1)
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawText(text, 0f, -fm.ascent, paint.apply { color = android.graphics.Color.WHITE })
        val pixels = IntArray(width * height)
        bmp.getPixels(pixels, 0, width, 0, 0, width, height)
        bmp.recycle()
        fun empty(y: Int): Boolean {
            for (x in 0 until width) if ((pixels[y * width + x] ushr 24) > 127) return false
            return true
        }
        var y0 = 0
        var y1 = height - 1
        // Blank rows are trimmed top and bottom, but the loops stop when y0 meets y1, so text with
        // no opaque pixels still yields one row.
        while (y0 < y1 && empty(y0)) y0++
        while (y1 > y0 && empty(y1)) y1--
        val outH = y1 - y0 + 1
        // Row i / width of the cropped grid maps back to bitmap row y0 + i / width. For example,
        // with width 10 and y0 2, i 13 reads pixels[33].
        val on = BooleanArray(width * outH) { i -> (pixels[(i / width + y0) * width + i % width] ushr 24) > 127 }
        DotGrid(width, outH, on)
    }
}

/** Luminous dot-matrix text: a left→right beam reveals the LED glyphs once per text change. */
@Composable
fun DotText(
    text: String,
    modifier: Modifier = Modifier,
    dot: Dp = 4.dp,
    color: Color = LocalPalette.current.text,
    rows: Int = 12,
    glow: Boolean = true,
    ghost: Boolean = true,  // faint unlit dots behind = the unpowered LED matrix; off for big row text
    revealOn: Boolean = true,
) {
    val grid = remember(text, rows) { rasterize(text, rows) }
    val reveal = remember { Animatable(1f) }
    // Only a text change replays the reveal; rows or revealOn changes do not.
    LaunchedEffect(text) {
        if (!revealOn || !Prefs.animations.value) {
            reveal.snapTo(1f)
        } else {
            reveal.snapTo(0f)
            reveal.animateTo(1f, tween(650, easing = LinearEasing))
        }
    }
    BoxWithConstraints(modifier) {
        // Pick the cell size to *fit*: tight spacing, never wider than the box (no clipping), never stretched.
        val ideal = dot * 1.3f
        // An unbounded width would make maxWidth / grid.w infinite, so the ideal cell is used
        // instead.
        val cell = if (maxWidth == Dp.Infinity) ideal else minOf(ideal, maxWidth / grid.w)
        Canvas(Modifier.size(grid.w * cell, cell * grid.h)) {
            // This recomputes the cell in pixels from the drawn size; the outer cell is in Dp.
            val cell = size.width / grid.w
            val r = cell * 0.36f
            // The beam runs 6 columns past the last one, so every dot is fully lit at reveal 1.
            // For example, with w 20 and reveal 0.5, the beam is at 13 and column 10 has lit 0.5.
            val beam = reveal.value * (grid.w + 6)
            for (y in 0 until grid.h) {
                for (x in 0 until grid.w) {
                    val c = Offset(x * cell + cell / 2, y * cell + cell / 2)
                    if (grid.on[y * grid.w + x]) {
                        val lit = ((beam - x) / 6f).coerceIn(0f, 1f)
                        if (lit > 0f) {
                            if (glow) drawCircle(color.copy(alpha = lit * 0.18f), r * 2.1f, c)
                            drawCircle(color.copy(alpha = lit), r, c)
                        }
                    } else if (ghost) {
                        drawCircle(color.copy(alpha = 0.06f), r * 0.8f, c) // dim, unpowered LED behind the glyphs
                    }
                }
            }
        }
    }
}
