/*
 * Draws procedural animated backgrounds on a Compose Canvas. Each scene is a pure function of
 * elapsed seconds, canvas size, palette and a density scale, so a given time always yields the
 * same picture. AnimatedBackground reads the palette from LocalPalette and a time State, using its
 * own clock from rememberFrameTime unless one is passed, and hands both to drawGloryBackground.
 * That function cleans up size, time and scale, then dispatches by id inside a try block. A throw
 * adds the id to a shared synchronized set, which skips that background on every later frame, and
 * stores one stack trace in Prefs.lastCrash.
 */
package com.valvidex.vpn.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp

import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.ui.theme.GloryPalette
import com.valvidex.vpn.ui.theme.LocalPalette

import java.util.Collections

import kotlinx.coroutines.delay

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Анимированные фоны: каждый фон — процедурная анимация Canvas, детерминированная
 * по таймеру. Цвета берутся из текущей палитры, тёмная/светлая тема учитывается
 * (яркость слоёв).
 */

private const val TAU = 6.2831855f

/**
 * Each entry pairs an id with a Russian name. Every id except "none" has a branch in
 * drawBackgroundUnsafe, and "none" makes AnimatedBackground return before any Canvas or clock is
 * created.
 */
val Backgrounds = listOf(
    BackgroundOption("none", "Без фона"),
    BackgroundOption("mesh", "Mesh"),
    BackgroundOption("lava", "Лава"),
    BackgroundOption("synth", "Synthwave"),
    BackgroundOption("matrix", "Матрица"),
    BackgroundOption("northern", "Сияние"),
    BackgroundOption("galaxy", "Галактика"),
    BackgroundOption("snow", "Снег"),
    BackgroundOption("fireflies", "Светлячки"),
    BackgroundOption("silk", "Шёлк"),
    BackgroundOption("bokeh", "Боке"),
    BackgroundOption("waves", "Волны"),
    BackgroundOption("rain", "Дождь"),
    BackgroundOption("warp", "Гиперпрыжок"),
    BackgroundOption("orbits", "Орбиты"),
    BackgroundOption("pulse", "Пульс"),
    BackgroundOption("bubbles", "Пузыри"),
)

/**
 * Текущий фон вместе с общими для него временем кадра и размером.
 * По умолчанию — без фона.
 */
val LocalBackdrop = staticCompositionLocalOf<Backdrop> {
    // The default holds fixed states, time 0 and a zero size, so a reader outside any provider
    // gets a frozen, empty backdrop. Because the local is static, providing a new value recomposes
    // the whole subtree under the provider.
    Backdrop("none", mutableStateOf(0f), mutableStateOf(Size.Zero))
}

/** Фоны, упавшие при рисовании: не трогаем их больше до рестарта — иначе каждый
 *  кадр ловил бы новый краш. Лог пишется ровно один раз на фон. */
private val brokenBackgrounds = Collections.synchronizedSet(mutableSetOf<String>())

/**
 * Passing frame lets several backgrounds share one clock. The fallback clock is only called while
 * frame is null, so switching frame between null and a State across recompositions drops or
 * recreates that clock, restarting its time at zero.
 */
@Composable
fun AnimatedBackground(id: String, modifier: Modifier = Modifier, frame: State<Float>? = null) {
    // This check comes before anything is remembered, so no frame loop runs for an empty
    // background.
    if (id == "none") return
    val p = LocalPalette.current
    val time = frame ?: rememberFrameTime()
    // Ошибки рисования перехватывает drawGloryBackground.
    Canvas(modifier) {
        // time.value is read inside the draw lambda, so a new frame time only triggers a redraw,
        // not a recomposition of this function. This path always uses the full renderer (lite =
        // false) and the current density as the scale, so a figure like 14f * u means 14 dp in
        // pixels.
        drawGloryBackground(id, p, time.value, size.width, size.height, false, density)
    }
}

/** Время кадра в секундах для анимации фонов. */
@Composable
fun rememberFrameTime(): State<Float> {
    // produceState runs this loop in a coroutine tied to the composition. The coroutine is
    // cancelled when the caller leaves, and that cancellation is the only way the while (true)
    // ends.
    return produceState(0f) {
        // The first frame's timestamp is the origin, so the value is elapsed seconds since the
        // loop started. A frame at start + 2500 ms publishes 2.5f.
        val start = withFrameMillis { it }
        while (true) {
            // The preference is re-read on every pass, so toggling animations takes effect within
            // one cycle. While it is off, the last published time stays in place, which freezes
            // the scene rather than resetting it.
            if (Prefs.animations.value) {
                // start never moves, so after a pause the time jumps ahead by the paused span
                // instead of continuing from the frozen value.
                withFrameMillis { value = (it - start) / 1000f }
                // 28 мс ≈ 36 fps.
                delay(28)
            } else {
                // Анимации выключены — кадры не запрашиваем, лишь изредка проверяем настройку.
                delay(500)
            }
        }
    }
}

/** Повторяемые облака точек — фиксированный сид, сцена всегда одинакова. */
private fun dots(n: Int, seed: Int): List<Dot> {
    // A fixed seed makes kotlin.random produce the same sequence on every run, so each scene's
    // layout is identical across launches.
    val r = Random(seed)
    return List(n) {
        // nextFloat lies in [0, 1), which gives x and y in [0, 1), speed in [0.4, 1.4), r in [0.3,
        // 1.3) and phase in [0, 6.28). Each scene scales these values in its own way.
        Dot(
            x = r.nextFloat(),
            y = r.nextFloat(),
            speed = 0.4f + r.nextFloat(),
            r = 0.3f + r.nextFloat(),
            phase = r.nextFloat() * 6.28f,
        )
    }
}

/**
 * These lists are built once and shared by every frame, and their sizes fix how many primitives a
 * scene draws. Snow draws 50 flakes, or 25 in lite mode, because lite skips odd indices.
 */
private val SNOW = dots(50, 3)
private val FLIES = dots(26, 5)
private val BOKEH = dots(14, 9)
private val GALAXY = dots(110, 13)
private val MATRIX = dots(16, 17)
private val LAVA = dots(6, 21)
private val RAIN = dots(44, 25)
private val WARP = dots(70, 29)
private val BUBBLES = dots(18, 33)

fun DrawScope.drawGloryBackground(
    id: String,
    p: GloryPalette,
    time: Float,
    w: Float,
    h: Float,
    lite: Boolean, // экономный рендер: полная геометрия сцены, ~вдвое меньше примитивов
    u: Float,      // масштаб размеров (плотность экрана); некорректное значение заменяется на 2f
) {
    // Некорректные размеры и время (NaN/Inf) не должны ронять рендер: фильтруем на входе.
    if (w <= 1f || h <= 1f || !w.isFinite() || !h.isFinite()) return
    // Фон уже падал раньше — не рисуем его вовсе.
    if (id in brokenBackgrounds) return
    // A scale that is non-finite, zero or negative falls back to 2f, so u = NaN or u = 0 both give
    // 2f.
    val scale = if (u.isFinite() && u > 0f) u else 2f
    // Wrapping at 3600 s bounds t, so products like t * 420f keep their fractional precision. At
    // each wrap every scene restarts from its t = 0 positions, so 3601.5 becomes 1.5.
    val t = if (time.isFinite()) time % 3600f else 0f
    try {
        // Catching Throwable rather than Exception means Error subclasses also disable the scene
        // instead of escaping the draw pass.
        drawBackgroundUnsafe(id, p, t, w, h, lite, scale)
    } catch (e: Throwable) {
        // Трассировку пишем в крэш-лог ровно один раз на фон;
        // следующие попытки молча пропускаются (brokenBackgrounds).
        brokenBackgrounds.add(id)
        // The preference write is itself wrapped, so a failure while saving the note cannot
        // escape, and the trace is cut to 4000 characters. A later frame with the same id returns
        // early and never gets here.
        runCatching {
            Prefs.lastCrash =
                "Фон «$id» отключён из-за ошибки:\n" + e.stackTraceToString().take(4000)
        }
    }
}

/**
 * drawGloryBackground is its only caller, so scenes may assume finite w and h above 1, t wrapped
 * to under 3600 in magnitude, and a positive finite u. Any throw from a scene is left to that
 * caller.
 */
private fun DrawScope.drawBackgroundUnsafe(
    id: String,
    p: GloryPalette,
    t: Float,
    w: Float,
    h: Float,
    lite: Boolean,
    u: Float,
) {
    // An id with no branch falls through, draws nothing and does not throw.
    when (id) {
        "mesh" -> mesh(p, t, w, h)
        "lava" -> lava(p, t, w, h, u)
        "synth" -> synth(p, t, w, h, lite, u)
        "matrix" -> matrix(p, t, w, h, lite, u)
        "northern" -> northern(p, t, w, h)
        "galaxy" -> galaxy(p, t, w, h, lite, u)
        "snow" -> snow(p, t, w, h, lite, u)
        "fireflies" -> fireflies(p, t, w, h, u)
        "silk" -> silk(p, t, w, h, lite, u)
        "bokeh" -> bokeh(p, t, w, h, u)
        "waves" -> waves(p, t, w, h)
        "rain" -> rain(p, t, w, h, lite, u)
        "warp" -> warp(p, t, w, h, lite, u)
        "orbits" -> orbits(p, t, w, h, u)
        "pulse" -> pulse(p, t, w, h, u)
        "bubbles" -> bubbles(p, t, w, h, lite, u)
    }
}

/** Интенсивность слоя с поправкой на тему (на светлой всё бледнее). */
private fun GloryPalette.pickForTheme(dark: Float, light: Float): Float = if (this.dark) dark else light

/** Цвет с альфой, зажатой в [0, 1]; NaN/Inf дают полную прозрачность. */
private fun Color.withAlpha(alpha: Float): Color = copy(
    alpha = if (alpha.isFinite()) alpha.coerceIn(0f, 1f) else 0f
)

/** Мягкое свечение — радиальный градиент в цвет палитры. */
private fun DrawScope.glow(color: Color, center: Offset, radius: Float, alpha: Float) {
    // Радиус должен быть конечным и больше 1.
    if (radius <= 1f || !radius.isFinite()) return
    // The gradient fades from the tinted colour at the centre to transparent at the circle's own
    // radius, so the edge fades out with no hard rim.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(color.withAlpha(alpha), Color.Transparent),
            center = center,
            radius = radius,
        ),
        radius = radius,
        center = center,
    )
}

// ── Mesh: медленно дрейфующие цветовые туманности ──────────────────────────────
private fun DrawScope.mesh(p: GloryPalette, t: Float, w: Float, h: Float) {
    // Indices 0 to 2 require the palette gradient to hold at least three colours; otherwise this
    // throws, and the scene is then disabled.
    val blobs = listOf(p.gradient[0], p.gradient[1], p.gradient[2], p.secondary)
    // Glows span 62% of the longer side, so the blobs blend into a wash; a 1080×2400 canvas gives
    // maxR = 1488.
    val maxR = max(w, h) * 0.62f
    blobs.forEachIndexed { i, c ->
        val ph = i * 1.7f
        // Пятна дрейфуют вокруг центра холста.
        val x = w * (0.5f + 0.42f * sin(t * 0.11f + ph))
        // Different rates on x (0.11) and y (0.08) keep each blob's path from repeating quickly.
        // The factor 0.42 keeps the centres between 8% and 92% of each side.
        val y = h * (0.5f + 0.42f * cos(t * 0.08f + ph * 1.4f))
        glow(c, Offset(x, y), maxR, p.pickForTheme(0.36f, 0.26f))
    }
}

// ── Lava: тёплые пузыри, всплывающие к поверхности ─────────────────────────────
private fun DrawScope.lava(p: GloryPalette, t: Float, w: Float, h: Float, u: Float) {
    val colors = p.gradient
    LAVA.forEachIndexed { i, b ->
        val radius = min(w, h) * (0.18f + b.r * 0.14f)
        // span covers one radius below the bottom plus one above the top, so the blob fully leaves
        // the canvas before wrapping. With h = 2000 and radius = 300, span is 2600, and y runs
        // from 2300 down toward -300.
        val span = h + radius * 2
        // The blob rises at 18 px/s × speed × u and b.y staggers the starts; at u = 3 and speed 1
        // that is 54 px/s.
        val y = h + radius - ((t * 18f * b.speed * u + b.y * span) % span)
        // The base x stays within 15–85% of the width and sways by ±8% of it.
        val x = w * (0.15f + b.x * 0.7f) + sin(t * 0.3f + b.phase) * w * 0.08f
        val color = colors[i % 3]
        glow(color, Offset(x, y), radius * 1.5f, p.pickForTheme(0.5f, 0.32f))
        // A solid core at 70% of the radius sits under a 150% glow, which gives a bright centre
        // with a soft halo.
        drawCircle(color.withAlpha(p.pickForTheme(0.22f, 0.14f)), radius * 0.7f, Offset(x, y))
    }
}

// ── Synthwave: неоновое солнце, перспектива, уходящая сетка ────────────────────
private fun DrawScope.synth(
    p: GloryPalette, t: Float, w: Float, h: Float, lite: Boolean, u: Float,
) {
    // The horizon sits at 58% of the height, with the sun's centre 4% of the height above it and
    // its radius at 30% of the width.
    val horizon = h * 0.58f
    val c = Offset(w / 2f, horizon - h * 0.04f)
    val r = w * 0.3f
    glow(p.secondary, c, r * 2.2f, p.pickForTheme(0.25f, 0.15f))
    // Солнце — заполненный диск с градиентными полосами.
    drawCircle(
        Brush.verticalGradient(
            listOf(
                p.gradient[0].withAlpha(p.pickForTheme(0.75f, 0.5f)),
                p.gradient[2].withAlpha(p.pickForTheme(0.6f, 0.4f)),
            ),
            startY = c.y - r, endY = c.y + r,
        ),
        r, c,
    )
    // Bars cover the sun's lower half and thicken downward. Bar i starts r * (0.15 + 0.17i) below
    // the centre and is r * (0.03 + 0.012i) tall, so i = 4 starts at 0.83r and is 0.078r tall.
    if (!lite) for (i in 0 until 5) {
        val y = c.y + r * (0.15f + i * 0.17f)
        drawRect(
            if (p.dark) Color.Black.withAlpha(0.55f) else Color.White.withAlpha(0.6f),
            Offset(c.x - r, y),
            Size(r * 2f, r * (0.03f + i * 0.012f)),
        )
    }
    // Пол: тёмная заливка и уходящие в горизонт линии (сжимаются к «границе»).
    drawRect(
        (if (p.dark) Color.Black else Color.White).withAlpha(0.35f),
        Offset(0f, horizon), Size(w, h - horizon),
    )
    val grid = p.primary.withAlpha(p.pickForTheme(0.45f, 0.3f))
    val stroke = 1.2f * u
    // Горизонтальные линии плавно едут от горизонта к зрителю.
    val speed = 0.35f
    // This parses as (t * speed) % 1f. Each line moves one slot every ~2.86 s, and at shift 1 line
    // i lands where line i + 1 was at shift 0, so the loop has no visible seam.
    val shift = t * speed % 1f
    for (i in 0 until 12) {
        val k = (i + shift) / 12f                    // 0 у горизонта → к зрителю
        // Squaring k packs lines near the horizon; k = 0.5 sits only a quarter of the way down the
        // floor.
        val y = horizon + (h - horizon) * (k * k)    // квадратичная перспектива
        drawLine(grid, Offset(0f, y), Offset(w, y), stroke)
    }
    // Seventeen rays are spaced 4% of the width apart at the horizon and 32% at the bottom, so the
    // outer ones leave the sides; i = 8 ends 2.56w right of the centre.
    for (i in -8..8) {
        val topX = c.x + i * w * 0.04f
        val botX = c.x + i * w * 0.32f
        drawLine(grid, Offset(topX, horizon), Offset(botX, h), stroke)
    }
}

// ── Matrix: падающие символьные ливни ──────────────────────────────────────────
private fun DrawScope.matrix(
    p: GloryPalette, t: Float, w: Float, h: Float, lite: Boolean, u: Float,
) {
    val glyphColor = p.primary.let { if (p.dark) it else it.withAlpha(0.7f) }
    val cell = 14f * u
    MATRIX.forEach { c ->
        val x = w * c.x
        // toInt truncates, so with r in [0.3, 1.3) a column holds 7 to 13 cells.
        val len = (6 + c.r * 6).toInt()
        // Head с дробной позицией (по кадру) — без прыжков на целую клетку.
        val head = (t * 90f * c.speed * u + c.y * h) % (h + len * cell)
        // Lite cuts the tail to half its cells, but the fade still divides by the full len, so the
        // tail is shortened rather than rescaled.
        val eff = if (lite) len / 2 else len
        repeat(eff) { k ->
            val y = head - k * cell
            // return@repeat skips only this cell; cells above the top or below the bottom are not
            // drawn.
            if (y < -cell || y > h) return@repeat
            val fade = 1f - k.toFloat() / len
            var a = fade * p.pickForTheme(0.55f, 0.35f)
            // The head cell is boosted and capped at 1; on the dark theme, fade 1 gives 0.55 × 1.8
            // = 0.99.
            if (k == 0) a = min(1f, a * 1.8f)
            // Символ — скруглённый прямоугольник.
            drawRoundRect(
                glyphColor.withAlpha(a),
                Offset(x, y),
                Size(cell * 0.45f, cell * 0.7f),
                cornerRadius = CornerRadius(2f * u),
            )
        }
    }
}

// ── Northern lights: волнистые полосы сияния ───────────────────────────────────
private fun DrawScope.northern(p: GloryPalette, t: Float, w: Float, h: Float) {
    // Each gradient colour gives one band, and each later band starts lower and is thicker.
    p.gradient.forEachIndexed { i, c ->
        val amp = h * 0.06f
        val base = h * (0.12f + i * 0.08f)
        val thick = h * (0.35f + i * 0.05f)
        val path = Path()
        val steps = 16f // шаг по x
        var x = 0f
        path.moveTo(0f, base)
        // The top edge runs left to right in 16 px steps to one step past w, so it reaches the
        // right edge; at w = 1080 that is 69 points. The bottom edge then walks back past 0, and
        // close() seals the ribbon.
        while (x <= w + steps) {
            path.lineTo(
                x,
                base + amp * sin(x / w * TAU * 1.3f + t * (0.4f + i * 0.15f) + i * 2f),
            )
            x += steps
        }
        x = w
        while (x >= -steps) {
            // The bottom edge lies thick below base and carries its own slower ripple of 5% of the
            // height.
            val y = base + thick + h * 0.05f * sin(x / w * TAU + t * 0.3f + i)
            path.lineTo(x, y)
            x -= steps
        }
        path.close()
        // The gradient clamps, so crests above base take the start colour, and the band fades out
        // toward its bottom edge.
        drawPath(
            path,
            Brush.verticalGradient(
                listOf(c.withAlpha(p.pickForTheme(0.42f, 0.25f)), Color.Transparent),
                startY = base, endY = base + thick,
            ),
        )
    }
}

// ── Galaxy: закрученная туманность из звёзд ────────────────────────────────────
private fun DrawScope.galaxy(
    p: GloryPalette, t: Float, w: Float, h: Float, lite: Boolean, u: Float,
) {
    val c = Offset(w * 0.5f, h * 0.42f)
    val maxR = max(w, h) * 0.60f
    glow(p.primary, c, maxR * 0.35f, p.pickForTheme(0.4f, 0.25f))
    val star = if (p.dark) Color.White else p.primary
    GALAXY.forEachIndexed { i, s ->
        if (lite && i % 2 == 1) return@forEachIndexed
        // i % 3 picks one of three arms a third of a turn apart, and the angle grows 4.2 rad from
        // the centre to maxR, which twists the arms into a spiral.
        val arm = i % 3
        val radial = s.y * maxR
        val angle = arm * TAU / 3f +
            radial / maxR * 4.2f + t * 0.05f * (1.4f - s.y) + s.phase * 0.15f
        val x = c.x + radial * cos(angle)
        val y = c.y + radial * sin(angle) * 0.62f   // эллипс = перспектива диска
        // tw stays within [0.4, 1], so stars twinkle but never vanish.
        val tw = 0.4f + 0.6f * (sin(t * 1.3f * s.speed + s.phase) + 1f) / 2f
        // Every fifth star uses the secondary colour.
        drawCircle(
            (if (i % 5 == 0) p.secondary else star).withAlpha(tw * p.pickForTheme(0.75f, 0.45f)),
            s.r * 1.3f * u, Offset(x, y),
        )
    }
}

// ── Snow: лёгкое падение с покачиванием ───────────────────────────────────────
private fun DrawScope.snow(p: GloryPalette, t: Float, w: Float, h: Float, lite: Boolean, u: Float) {
    val color = if (p.dark) Color.White else p.primary
    SNOW.forEachIndexed { i, f ->
        if (lite && i % 2 == 1) return@forEachIndexed
        val r = f.r * 2.4f * u
        // Fall speed scales with (0.5 + r), so bigger flakes fall faster. The modulo over h + 2r
        // minus r keeps y in [-r, h + r), so a flake fully exits before it re-enters from above.
        val y = (f.y * h + t * 24f * f.speed * u * (0.5f + f.r)) % (h + r * 2) - r
        // The sway is ±16 px × u.
        val x = f.x * w + sin(t * 0.8f * f.speed + f.phase) * 16f * u
        // Bigger flakes are more opaque, with the multiplier running from 0.55 up to 1.2.
        drawCircle(color.withAlpha(p.pickForTheme(0.55f, 0.35f) * (0.4f + f.r * 0.5f)), r, Offset(x, y))
    }
}

// ── Fireflies: подмигивающие светлячки ─────────────────────────────────────────
private fun DrawScope.fireflies(p: GloryPalette, t: Float, w: Float, h: Float, u: Float) {
    FLIES.forEachIndexed { i, f ->
        val x = w * (f.x + sin(t * 0.25f * f.speed + f.phase) * 0.08f)
        val y = h * (f.y + cos(t * 0.2f * f.speed + f.phase * 1.3f) * 0.06f)
        // blink lies in [0, 1], which drives a glow radius of 10u to 24u and a core alpha of 0.5
        // to 1.
        val blink = 0.5f + 0.5f * sin(t * 1.8f * f.speed + f.phase)
        val color = if (i % 3 == 0) p.secondary else p.primary
        glow(color, Offset(x, y), (10f + blink * 14f) * u,
            p.pickForTheme(0.55f, 0.35f) * (0.4f + blink * 0.6f))
        drawCircle(color.withAlpha(0.5f + blink * 0.5f), 1.8f * u, Offset(x, y))
    }
}

// ── Silk: переливчатые шёлковые ленты ──────────────────────────────────────────
private fun DrawScope.silk(p: GloryPalette, t: Float, w: Float, h: Float, lite: Boolean, u: Float) {
    // The bases spread from 30% toward 75% of the height; with 18 lines the last one sits at
    // 72.5%.
    val lines = if (lite) 9 else 18
    repeat(lines) { i ->
        val frac = i.toFloat() / lines
        val path = Path()
        val base = h * (0.3f + frac * 0.45f)
        // Points run from -10 to past w + 20, so the rounded stroke ends fall outside the canvas.
        var x = -10f
        path.moveTo(x, base)
        while (x <= w + 20f) {
            // A long wave and a short wave drift in opposite directions in time (+0.35 and -0.5),
            // so their sum keeps changing shape; the combined amplitude reaches up to 11% of the
            // height.
            val wave = sin(x / w * TAU * 0.9f + t * 0.35f + frac * 2.4f) * h * 0.08f +
                sin(x / w * TAU * 2.1f - t * 0.5f) * h * 0.03f
            path.lineTo(x, base + wave)
            x += 20f
        }
        // The colour blends from gradient[0] to gradient[2] according to each line's position.
        drawPath(
            path, lerp(p.gradient[0], p.gradient[2], frac).withAlpha(p.pickForTheme(0.32f, 0.22f)),
            style = Stroke(width = 1.4f * u, cap = StrokeCap.Round),
        )
    }
}

// ── Bokeh: размытые светлые круги ──────────────────────────────────────────────
private fun DrawScope.bokeh(p: GloryPalette, t: Float, w: Float, h: Float, u: Float) {
    BOKEH.forEachIndexed { i, b ->
        val radius = (28f + b.r * 46f) * u
        val x = w * b.x + sin(t * 0.15f * b.speed + b.phase) * 30f * u
        val y = h * b.y + cos(t * 0.12f * b.speed + b.phase) * 24f * u
        val color = p.gradient[i % 3]
        // Мягкое заполнение + кольцо дают «боке» без фильтров размытия.
        drawCircle(color.withAlpha(p.pickForTheme(0.16f, 0.12f)), radius, Offset(x, y))
        drawCircle(color.withAlpha(p.pickForTheme(0.28f, 0.2f)), radius, Offset(x, y),
            style = Stroke(width = 1.2f * u))
    }
}

// ── Waves: многослойная синусоидная гладь ──────────────────────────────────────
private fun DrawScope.waves(p: GloryPalette, t: Float, w: Float, h: Float) {
    // Layers are drawn back to front, each lower and flatter than the last: bases at 55/65/75/85%
    // of the height and amplitudes from 3.5% down to 2.3%.
    repeat(4) { i ->
        val layer = i.toFloat()
        val path = Path()
        val base = h * (0.55f + layer * 0.1f)
        val amp = h * (0.035f - layer * 0.004f)
        var x = 0f
        val step = 18f // шаг по x
        // The path starts at the bottom-left, follows the wave, drops to the bottom-right and
        // closes, so the area below the wave is filled.
        path.moveTo(0f, h)
        while (x <= w + step) {
            val y = base + amp * sin(
                x / w * TAU * (1.1f + layer * 0.35f) + t * (0.5f + layer * 0.22f) + layer * 1.7f,
            )
            path.lineTo(x, y)
            x += step
        }
        path.lineTo(w, h)
        path.close()
        val color = p.gradient[i % 3]
        drawPath(
            path, Brush.verticalGradient(
                listOf(color.withAlpha(p.pickForTheme(0.3f, 0.2f)), color.withAlpha(p.pickForTheme(0.06f, 0.04f))),
                startY = base - amp, endY = h,
            ),
        )
    }
}

// ── Rain: диагональные капли и расходящиеся круги-всплески ─────────────────────
private fun DrawScope.rain(
    p: GloryPalette, t: Float, w: Float, h: Float, lite: Boolean, u: Float,
) {
    val streak = if (p.dark) p.text else p.primary
    val slant = 0.18f
    RAIN.forEachIndexed { i, d ->
        if (lite && i % 2 == 1) return@forEachIndexed
        val len = (14f + d.r * 18f) * u
        val travel = h + len
        // y lies in [-len, h), and the streak runs from y to y + len, so it starts fully above the
        // top and ends fully below the bottom.
        val y = ((t * 420f * d.speed * u + d.y * travel) % travel) - len
        // x moves left as y grows, along the same slope as the streak. Spreading d.x over w +
        // 0.18h lets drops that start right of the canvas drift in and cover the lower-left
        // corner.
        val x = d.x * (w + h * slant) - y * slant
        drawLine(
            streak.withAlpha(p.pickForTheme(0.22f, 0.18f) * (0.5f + d.r * 0.4f)),
            Offset(x, y), Offset(x - len * slant, y + len),
            strokeWidth = 1.1f * u, cap = StrokeCap.Round,
        )
        // Всплеск у «земли»: кольцо, расходящееся и тающее.
        val phase = (t * 0.9f * d.speed + d.phase) % 1f
        // Only every fourth drop in full mode gets a splash. Its ring grows from 2u to 12u while
        // fading, at a fixed spot within 88–98% of the height, and its place and timing are
        // independent of the streak.
        if (!lite && i % 4 == 0) drawCircle(
            streak.withAlpha(p.pickForTheme(0.18f, 0.12f) * (1f - phase)),
            radius = (2f + phase * 10f) * u, center = Offset(d.x * w, h * (0.88f + d.y * 0.1f)),
            style = Stroke(width = 1f * u),
        )
    }
}

// ── Warp: звёзды гиперпрыжка, разлетающиеся из центра к краям ──────────────────
private fun DrawScope.warp(
    p: GloryPalette, t: Float, w: Float, h: Float, lite: Boolean, u: Float,
) {
    val c = Offset(w / 2f, h * 0.45f)
    val reach = max(w, h) * 0.75f
    glow(p.primary, c, min(w, h) * 0.35f, p.pickForTheme(0.22f, 0.14f))
    val star = if (p.dark) Color.White else p.primary
    WARP.forEachIndexed { i, s ->
        if (lite && i % 2 == 1) return@forEachIndexed
        // k is the star's progress outward, and s.y staggers the stars.
        val k = (s.y + t * 0.12f * s.speed) % 1f          // доля пути от центра к краю
        val angle = s.x * TAU
        // Squaring k makes stars start slowly and then accelerate; k = 0.5 covers a quarter of the
        // reach.
        val dist = k * k * reach
        val dir = Offset(cos(angle), sin(angle))
        // The trail length is dist × (0.14 + 0.1k). With reach = 1800, k = 0.5 gives a trail of
        // 85.5 px, and k near 1 gives about 432 px.
        val tail = c + dir * (dist * (0.86f - k * 0.10f))  // «шлейф» короче близко к центру
        // Alpha grows with k, so stars fade in away from the centre, and the width runs from 0.6u
        // to 2.2u.
        drawLine(
            (if (i % 6 == 0) p.secondary else star).withAlpha(p.pickForTheme(0.75f, 0.45f) * k),
            tail, c + dir * dist,
            strokeWidth = (0.6f + k * 1.6f) * u, cap = StrokeCap.Round,
        )
    }
}

// ── Orbits: планетки, идущие по эллипсам вокруг солнца ─────────────────────────
private fun DrawScope.orbits(p: GloryPalette, t: Float, w: Float, h: Float, u: Float) {
    val c = Offset(w / 2f, h * 0.42f)
    val base = min(w, h)
    glow(p.primary, c, base * 0.3f, p.pickForTheme(0.4f, 0.25f))
    drawCircle(p.primary.withAlpha(p.pickForTheme(0.6f, 0.4f)), 6f * u, c)  // солнце
    repeat(4) { i ->
        val rx = base * (0.20f + i * 0.13f)
        val ry = rx * 0.38f                          // орбита в перспективе
        val color = p.gradient[i % 3]
        drawOval(
            color.withAlpha(p.pickForTheme(0.22f, 0.16f)),
            Offset(c.x - rx, c.y - ry), Size(rx * 2f, ry * 2f),
            style = Stroke(width = 1f * u),
        )
        // Angular speeds are 0.5, 0.41, 0.32 and 0.23 rad/s, so inner planets move faster, and the
        // 1.9i term spreads their starting angles.
        val a = t * (0.5f - i * 0.09f) + i * 1.9f    // разная скорость по слоям
        val planet = Offset(c.x + rx * cos(a), c.y + ry * sin(a))
        glow(color, planet, u * 14f, p.pickForTheme(0.5f, 0.3f))
        // Outer planets are drawn larger, with a radius of (3 + i) × u.
        drawCircle(color.withAlpha(p.pickForTheme(0.9f, 0.7f)), (3f + i) * u, planet)
    }
}

// ── Pulse: концентрические волны из центра ─────────────────────────────────────
private fun DrawScope.pulse(p: GloryPalette, t: Float, w: Float, h: Float, u: Float) {
    val c = Offset(w / 2f, h * 0.42f)
    val reach = max(w, h) * 0.7f
    glow(p.primary, c, min(w, h) * 0.25f, p.pickForTheme(0.3f, 0.2f))
    repeat(6) { i ->
        val k = (t * 0.1f + i / 6f) % 1f
        drawCircle(
            p.gradient[i % 3].withAlpha(p.pickForTheme(0.45f, 0.3f) * (1f - k)),
            radius = k * reach, center = c,
            style = Stroke(width = (1f + (1f - k) * 2f) * u),
        )
    }
}

// ── Bubbles: лёгкие пузыри всплывают с бликом ──────────────────────────────────
private fun DrawScope.bubbles(
    p: GloryPalette, t: Float, w: Float, h: Float, lite: Boolean, u: Float,
) {
    BUBBLES.forEachIndexed { i, b ->
        if (lite && i % 2 == 1) return@forEachIndexed
        // r runs from about 10.8u to 26.8u. The rise wraps like the lava blobs do, from h + r up
        // to -r, at 30 px/s × speed × u.
        val r = (6f + b.r * 16f) * u
        val travel = h + r * 2
        val y = h + r - ((t * 30f * b.speed * u + b.y * travel) % travel)
        // The sideways wobble is ±14 px × u.
        val x = w * b.x + sin(t * 0.9f * b.speed + b.phase) * 14f * u
        val color = p.gradient[i % 3]
        drawCircle(color.withAlpha(p.pickForTheme(0.10f, 0.08f)), r, Offset(x, y))   // тело пузыря
        drawCircle(color.withAlpha(p.pickForTheme(0.38f, 0.26f)), r, Offset(x, y),
            style = Stroke(width = 1.1f * u))                                        // граница
        // The highlight has a fifth of the radius and sits up and left of the centre by 0.35r.
        drawCircle((if (p.dark) Color.White else color).withAlpha(p.pickForTheme(0.45f, 0.35f)),
            r * 0.20f, Offset(x - r * 0.35f, y - r * 0.35f))                         // блик
    }
}
