/*
 * Defines the app's line icons as Compose ImageVectors on a 24 by 24 viewport. Each property
 * passes a path lambda to icon, which wraps it in one stroked path of width 2 with round caps and
 * joins and no fill. The lambdas mix raw PathBuilder commands with the local helpers circle, box
 * and dot. All icons are built once, when the object is first accessed.
 */
package com.valvidex.vpn.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Собственные контурные иконки приложения, 24×24, линия 2. Цвет задаёт Icon(tint).
 */
object GIcons {
    /**
     * Four 6 by 6 boxes at 4 and 14 leave a 4-unit gap between them.
     */
    val apps = icon("apps") { box(4f, 4f, 6f, 6f); box(14f, 4f, 6f, 6f); box(4f, 14f, 6f, 6f); box(14f, 14f, 6f, 6f) }
    /**
     * The slash ends at 5.6 and 18.4, about 9 units from the centre along the diagonal (6.4 × √2),
     * so it spans the circle of radius 9.
     */
    val block = icon("block") { circle(12f, 12f, 9f); moveTo(5.6f, 5.6f); lineTo(18.4f, 18.4f) }
    val bolt = icon("bolt") {
        // A closed six-point polygon, so the lightning bolt is one outline.
        moveTo(13f, 2f); lineTo(4f, 14f); lineTo(12f, 14f); lineTo(11f, 22f); lineTo(20f, 10f); lineTo(12f, 10f); close()
    }
    /**
     * Three bars stand on y = 20 with heights 8, 15 and 11.
     */
    val chart = icon("chart") { moveTo(5f, 20f); verticalLineTo(12f); moveTo(12f, 20f); verticalLineTo(5f); moveTo(19f, 20f); verticalLineTo(9f) }
    val cloud = icon("cloud") {
        moveTo(7f, 19f); horizontalLineTo(17f)
        // Three arcs from the right end of the base back to its left end form the cloud's bumps;
        // close seals the outline.
        arcTo(4f, 4f, 0f, false, false, 17.6f, 11.05f)
        arcTo(6f, 6f, 0f, false, false, 6.2f, 10f)
        arcTo(4.6f, 4.6f, 0f, false, false, 7f, 19f); close()
    }
    /**
     * The front sheet is a 12-unit box; the back sheet is only an open L-shaped edge.
     */
    val copy = icon("copy") { box(8f, 8f, 12f, 12f); moveTo(4f, 16f); verticalLineTo(4f); horizontalLineTo(16f) }
    val dns = icon("dns") {
        box(3f, 4f, 18f, 7f); dot(7f, 7.5f); moveTo(12f, 11f); verticalLineTo(16f); circle(12f, 18f, 2f)
        moveTo(3f, 18f); horizontalLineTo(10f); moveTo(14f, 18f); horizontalLineTo(21f)
    }
    val globe = icon("globe") {
        circle(12f, 12f, 9f); moveTo(3f, 12f); horizontalLineTo(21f)
        // Two half-ellipses with radii 4.5 and 9, from top to bottom and back, draw the meridian.
        moveTo(12f, 3f); arcTo(4.5f, 9f, 0f, false, true, 12f, 21f); arcTo(4.5f, 9f, 0f, false, true, 12f, 3f)
    }
    val link = icon("link") {
        // Two hooked links with 4.24-unit arcs, joined by a diagonal bar.
        moveTo(11f, 7f); lineTo(13f, 5f); arcTo(4.24f, 4.24f, 0f, false, true, 19f, 11f); lineTo(17f, 13f)
        moveTo(13f, 17f); lineTo(11f, 19f); arcTo(4.24f, 4.24f, 0f, false, true, 5f, 13f); lineTo(7f, 11f)
        moveTo(9f, 15f); lineTo(15f, 9f)
    }
    val lock2 = icon("lock2") {
        // The relative arc of radius 4 moves +8 along x, drawing the shackle from x = 8 to x = 16.
        box(5f, 11f, 14f, 10f); moveTo(8f, 11f); verticalLineTo(7f); arcToRelative(4f, 4f, 0f, false, true, 8f, 0f); verticalLineTo(11f)
        moveTo(12f, 15f); verticalLineTo(17f)
    }
    val logs = icon("logs") {
        box(5f, 3f, 14f, 18f); moveTo(9f, 8f); horizontalLineTo(15f); moveTo(9f, 12f); horizontalLineTo(15f); moveTo(9f, 16f); horizontalLineTo(13f)
    }
    /**
     * Four dots inside a circle stand for paint spots.
     */
    val palette = icon("palette") { circle(12f, 12f, 9f); dot(8f, 10f); dot(12f, 7.5f); dot(16f, 10f); dot(9f, 15f) }
    val paste = icon("paste") { box(5f, 5f, 14f, 16f); box(9f, 3f, 6f, 4f) }
    val refresh = icon("refresh") {
        // The large arc of radius 8 from (20,12) ends near (17.66,6.34), so its centre is (12,12)
        // and a 45° gap is left for the arrowhead drawn next.
        moveTo(20f, 12f); arcToRelative(8f, 8f, 0f, true, true, -2.34f, -5.66f)
        moveTo(20f, 4f); verticalLineTo(9f); horizontalLineTo(15f)
    }
    val route = icon("route") {
        circle(6f, 19f, 2f); circle(18f, 5f, 2f)
        // Two round ends joined by an S of two half-circle turns of radius 3.5.
        moveTo(8f, 19f); horizontalLineTo(15f); arcToRelative(3.5f, 3.5f, 0f, false, false, 0f, -7f)
        horizontalLineTo(9f); arcToRelative(3.5f, 3.5f, 0f, false, true, 0f, -7f); horizontalLineTo(16f)
    }
    val servers = icon("servers") { box(3f, 4f, 18f, 7f); box(3f, 13f, 18f, 7f); dot(7f, 7.5f); dot(7f, 16.5f) }
    val shield = icon("shield") {
        moveTo(12f, 3f); lineTo(19f, 6f); verticalLineTo(11f); curveTo(19f, 16f, 15.5f, 19.5f, 12f, 21f)
        curveTo(8.5f, 19.5f, 5f, 16f, 5f, 11f); verticalLineTo(6f); close()
    }
    val sort = icon("sort") { moveTo(4f, 7f); horizontalLineTo(20f); moveTo(4f, 12f); horizontalLineTo(15f); moveTo(4f, 17f); horizontalLineTo(10f) }
    val speed = icon("speed") { moveTo(4f, 16f); arcToRelative(8f, 8f, 0f, false, true, 16f, 0f); moveTo(12f, 16f); lineTo(16f, 10f) }
    /**
     * A closed paper-plane triangle plus the fold line back to its nose.
     */
    val telegram = icon("telegram") {
        moveTo(21f, 4f); lineTo(3f, 11f); lineTo(10f, 13.5f); lineTo(13f, 20f); close(); moveTo(10f, 13.5f); lineTo(21f, 4f)
    }
    /**
     * A dial of radius 8 with one hand and a top button.
     */
    val timer = icon("timer") { circle(12f, 13f, 8f); moveTo(12f, 13f); verticalLineTo(9f); moveTo(10f, 2f); horizontalLineTo(14f) }
}

/**
 * Size and viewport are both 24, so one path unit is one dp; the name gets a "GIcons." prefix.
 */
private fun icon(name: String, block: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder("GIcons.$name", 24.dp, 24.dp, 24f, 24f).path(
        stroke = SolidColor(Color.Black), strokeLineWidth = 2f,
        strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round, pathBuilder = block,
    ).build()

private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
    // Two half-circle arcs are needed because one arc whose start and end coincide draws nothing.
    // circle(12,12,9) starts at (3,12), goes to (21,12) and back.
    moveTo(cx - r, cy); arcToRelative(r, r, 0f, true, true, 2 * r, 0f); arcToRelative(r, r, 0f, true, true, -2 * r, 0f); close()
}

/** Прямоугольник со скруглёнными углами радиусом 2. */
private fun PathBuilder.box(x: Float, y: Float, w: Float, h: Float) {
    // Corners have radius 2, so each side keeps w − 4 or h − 4 straight units; box(4,4,6,6) has
    // 2-unit straight edges.
    moveTo(x + 2f, y); horizontalLineTo(x + w - 2f); arcToRelative(2f, 2f, 0f, false, true, 2f, 2f)
    verticalLineTo(y + h - 2f); arcToRelative(2f, 2f, 0f, false, true, -2f, 2f)
    horizontalLineTo(x + 2f); arcToRelative(2f, 2f, 0f, false, true, -2f, -2f)
    verticalLineTo(y + 2f); arcToRelative(2f, 2f, 0f, false, true, 2f, -2f); close()
}

/** Точка: отрезок нулевой длины с круглым концом. */
private fun PathBuilder.dot(x: Float, y: Float) { moveTo(x, y); lineTo(x + 0.01f, y) }
