/*
 * Compose modifiers that animate press, entrance and selection, each skipped or left at rest when
 * Prefs.animations is off. State lives in remembered animatables and reaches the UI only through
 * graphicsLayer, so scale, alpha and offset change in the drawn layer, not in layout.
 */
package com.valvidex.vpn.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.valvidex.vpn.data.Prefs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun Modifier.bounceClick(enabled: Boolean = true, onClick: () -> Unit): Modifier {
    // Shared with clickable below, so its presses drive the scale.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val anim = Prefs.animations.value
    val scale by animateFloatAsState(
        targetValue = if (pressed && anim) 0.95f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
        label = "bounce"
    )
    return this.graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(interactionSource = src, indication = LocalIndication.current, enabled = enabled, onClick = onClick)
}

@Composable
fun Modifier.appear(index: Int = 0): Modifier {
    // With animations off, content shows at once with no offset.
    if (!Prefs.animations.value) return this
    val alpha = remember { Animatable(0f) }
    val shift = remember { Animatable(1f) }
    val px = with(LocalDensity.current) { 18.dp.toPx() }
    // Runs once per composition entry; later index changes only refresh the captured value.
    LaunchedEffect(Unit) {
        // Staggers by 40 ms per index, capped at 10: index 3 waits 120 ms, index 12 waits 400 ms.
        delay(index.coerceAtMost(10) * 40L)
        // Fade runs in a child coroutine, overlapping the slide.
        launch { alpha.animateTo(1f, tween(320)) }
        shift.animateTo(0f, spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessLow))
    }
    // shift falls from 1 to 0, moving content from 18 dp below into place.
    return this.graphicsLayer { this.alpha = alpha.value; translationY = shift.value * px }
}

@Composable
fun Modifier.selectPop(selected: Boolean): Modifier {
    val s = remember { Animatable(1f) }
    LaunchedEffect(selected) {
        // Only becoming selected snaps to 90% and springs back with damping 0.4, overshooting 1;
        // deselection does nothing.
        if (selected && Prefs.animations.value) {
            s.snapTo(0.9f)
            s.animateTo(1f, spring(dampingRatio = 0.4f, stiffness = Spring.StiffnessMediumLow))
        }
    }
    return this.graphicsLayer { scaleX = s.value; scaleY = s.value }
}
