package com.valvidex.vpn.ui

import android.graphics.Paint
import android.os.Build
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valvidex.vpn.ui.theme.LocalPalette
import com.valvidex.vpn.ui.theme.LocalUiStyle
import com.valvidex.vpn.ui.theme.Material
import kotlin.math.max

/** Whether RenderEffect blur works at runtime (API 31+). */
val CAN_BLUR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/** The shape a styled surface is drawn in, from the active style's radius. */
@Composable
fun styleShape(radius: Dp? = null, circle: Boolean = false): Shape =
    if (circle) CircleShape else RoundedCornerShape(radius ?: LocalUiStyle.current.radius)

/**
 * Paints a surface in the active style's material, read from [LocalUiStyle]:
 *
 *  - GLASS    — live backdrop blur + specular gradient rim + tint + glow
 *  - GRADIENT — like GLASS, with the palette gradient washed over the fill
 *  - SOLID    — surface-colored panel + sharp border
 *  - NEUMORPH — soft dual shadows, raised from the background
 *  - NEON     — dark fill + glowing color border
 *  - OUTLINE  — darkened fill + dashed border
 *  - BRUTAL   — hard offset shadow, thick ink border
 *
 * @param brush optional accent fill painted over the material
 * @param glow  accent colored tint + border stroke
 * @param circle render in a full circle instead of the style radius
 */
@Composable
fun Modifier.styledSurface(
    brush: Brush? = null,
    glow: Color? = null,
    radius: Dp? = null,
    circle: Boolean = false,
): Modifier {
    val p = LocalPalette.current
    val st = LocalUiStyle.current
    val backdrop = LocalBackdrop.current
    val density = LocalDensity.current
    val shape = styleShape(radius, circle)
    // Offset of this card's top-left in the window, so the blurred backdrop
    // layer can be drawn back into place inside the card's clip.
    val offset = remember { mutableStateOf(Offset.Zero) }

    // A glow always gets at least a 1dp border, so its stroke still shows when the style's border
    // width is 0.
    val borderW = if (glow != null) maxOf(st.borderWidth, 1.dp) else st.borderWidth
    val bwPx = with(density) { borderW.toPx() }

    // Records this card's position relative to the root on every layout pass. The GLASS draw block
    // reads it, so moving the card redraws the backdrop offset.
    return this.onGloballyPositioned { offset.value = it.positionInRoot() }.then(
        when (st.material) {

            Material.GLASS, Material.GRADIENT -> Modifier.drawWithContent {
                val outline = shape.createOutline(size, layoutDirection, this)
                val path = Path().apply { addOutline(outline) }
                clipPath(path, ClipOp.Intersect) { // keep everything strictly inside the shape
                    val layer = backdrop.blurred
                    if (CAN_BLUR && layer != null && backdrop.id != "none") {
                        // Draw the shared blurred backdrop shifted by this
                        // card's position in the root.
                        val o = offset.value
                        // The blurred layer covers the whole root. Shifting it by minus this
                        // card's root position lines up the part behind the card, and the clip
                        // keeps only that part.
                        translate(-o.x, -o.y) {
                            drawLayer(layer)
                        }
                    }
                    // Without blur no backdrop is painted, so the tint is raised to at least 0.78
                    // to keep text readable over whatever lies behind. For example, a tint of 0.4
                    // becomes 0.78, while 0.9 stays 0.9.
                    val base = when {
                        CAN_BLUR -> st.tint
                        else -> max(st.tint, 0.78f)
                    }
                    // Base fill: dark under light text, white under dark text
                    val inkRole = if (p.text.luminance() > 0.5f)
                        (if (p.dark) p.surface else Color(0xFF17151D)) else Color.White
                    if (st.material == Material.GRADIENT) {
                        // Gradient material: translucent ink + the palette
                        // gradient washed at low alpha on top of it, as a
                        // diagonal across the card bounds.
                        drawRect(inkRole.copy(alpha = base * 0.7f))
                        val wash = p.gradient.map { it.copy(alpha = if (p.dark) 0.30f else 0.22f) }
                        drawRect(Brush.linearGradient(wash, Offset.Zero, Offset(size.width, size.height)))
                    } else {
                        drawRect(inkRole.copy(alpha = base))
                    }
                    brush?.let { drawRect(it) }                                 // accent fill
                    glow?.let { drawRect(it.copy(alpha = 0.16f)) }              // inner wash
                    // specular sheen fading out by the middle of the card
                    if (st.sheen) drawRect(Brush.verticalGradient(0f to Color.White.copy(alpha = if (p.dark) 0.11f else 0.4f), 0.5f to Color.Transparent))
                }
                // specular rim along the card's diagonal
                val rim = Brush.linearGradient(
                    listOf(
                        Color.White.copy(alpha = st.rim * if (p.dark) 1f else 1.2f),
                        Color.White.copy(alpha = st.rim * 0.12f),
                        Color.White.copy(alpha = st.rim * 0.45f),
                    ),
                    Offset.Zero, Offset(size.width, size.height),
                )
                // The rim is drawn outside the clip because a stroke is centred on the outline.
                // Inside the clip, its outer half would be cut off.
                drawOutline(outline, rim, style = Stroke(bwPx))
                // The glow stroke is 1.5× the border width and is drawn after the rim, so it
                // covers the rim.
                glow?.let { drawOutline(outline, it.copy(alpha = 0.75f), style = Stroke(bwPx * 1.5f)) }
                // Content is drawn last, above every fill, wash and stroke.
                drawContent()
            }

            Material.SOLID -> Modifier.drawWithContent {
                val outline = shape.createOutline(size, layoutDirection, this)
                drawOutline(outline, SolidColor(p.surface), alpha = st.tint) // surface fill
                brush?.let { drawOutline(outline, it) }
                glow?.let { drawOutline(outline, it.copy(alpha = 0.16f)) }
                val stroke = glow?.copy(alpha = 0.6f) ?: p.border            // sharp border
                // Skipped at zero width because a Stroke of width 0 draws a hairline rather than
                // nothing.
                if (bwPx > 0f) drawOutline(outline, stroke, style = Stroke(bwPx))
                drawContent()
            }

            Material.NEUMORPH -> Modifier.drawWithContent {
                val outline = shape.createOutline(size, layoutDirection, this)
                // The native canvas needs the corner radius in pixels. For a circle, half the
                // shorter side turns the round rect into a circle or a stadium.
                val rPx = if (circle) size.minDimension / 2f else (radius ?: st.radius).toPx()
                val dist = 7.dp.toPx()
                val blur = 14.dp.toPx()
                val lightC = Color.White.copy(alpha = if (p.dark) 0.06f else 0.95f)
                val shadowC = Color.Black.copy(alpha = if (p.dark) 0.6f else 0.14f)
                // setShadowLayer belongs to the platform Paint, so this draws through the native
                // canvas. Both rects are filled with the background colour so only the shadows
                // stand out: a light one up and left, and a dark one down and right.
                drawIntoCanvas { canvas ->                 // soft dual shadow — raised plastic
                    val paint = Paint().apply {
                        isAntiAlias = true
                        color = p.bg.toArgb()
                        setShadowLayer(blur, -dist, -dist, lightC.toArgb())
                    }
                    canvas.nativeCanvas.drawRoundRect(0f, 0f, size.width, size.height, rPx, rPx, paint)
                    // The second pass repaints the same fill and adds the dark shadow on the
                    // opposite side. The light shadow from the first pass stays visible up and
                    // left.
                    paint.setShadowLayer(blur, dist, dist, shadowC.toArgb())
                    canvas.nativeCanvas.drawRoundRect(0f, 0f, size.width, size.height, rPx, rPx, paint)
                }
                brush?.let { drawOutline(outline, it) }
                glow?.let {
                    drawOutline(outline, it.copy(alpha = 0.12f))
                    drawOutline(outline, it.copy(alpha = 0.6f), style = Stroke(1.5.dp.toPx()))
                }
                drawContent()
            }

            Material.NEON -> // glow shadow in the accent color, then a dark fill and a bright stroke
                Modifier.shadow(14.dp, shape, clip = false, ambientColor = (glow ?: p.primary), spotColor = (glow ?: p.primary)).drawWithContent {
                val outline = shape.createOutline(size, layoutDirection, this)
                // The fill lies 60% of the way from the background towards the surface colour.
                drawOutline(outline, lerp(p.bg, p.surface, 0.6f).copy(alpha = st.tint))
                brush?.let { drawOutline(outline, it) }
                glow?.let { drawOutline(outline, it.copy(alpha = 0.14f)) }
                val neon = glow ?: p.primary
                drawOutline(outline, neon.copy(alpha = 0.85f), style = Stroke(bwPx))
                drawContent()
            }

            Material.OUTLINE -> Modifier.drawWithContent {
                val outline = shape.createOutline(size, layoutDirection, this)
                // The fill is the background darkened halfway towards black.
                drawOutline(outline, lerp(p.bg, Color.Black, 0.5f).copy(alpha = st.tint))
                brush?.let { drawOutline(outline, it) }
                glow?.let { drawOutline(outline, it.copy(alpha = 0.14f)) }
                val stroke = glow ?: p.primary.copy(alpha = 0.8f)
                drawOutline(                               // crisp dashed outline
                    outline, stroke,
                    style = Stroke(bwPx, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10.dp.toPx(), 6.dp.toPx()))),
                )
                drawContent()
            }

            Material.BRUTAL -> Modifier.drawWithContent {
                val outline = shape.createOutline(size, layoutDirection, this)
                val off = 6.dp.toPx()                      // hard offset shadow
                // The shadow is drawn first, 6dp down and right. The opaque fill then hides all of
                // it except the offset edge along the bottom and right.
                translate(off, off) {
                    drawOutline(outline, p.text)
                }
                // This fill must stay opaque, or the offset shadow would show through the card.
                drawOutline(outline, if (p.dark) p.surface2 else Color.White)
                brush?.let { drawOutline(outline, it) }
                glow?.let { drawOutline(outline, it.copy(alpha = 0.25f)) }
                drawOutline(outline, glow ?: p.text, style = Stroke(bwPx))  // thick ink border
                drawContent()
            }
        },
    )
}
