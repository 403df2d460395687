/*
 * Shared Compose pieces for the screens: cards, settings rows, buttons, headings, text helpers,
 * the logo, an empty-list placeholder and ping text. They read colours and brushes from
 * LocalPalette and shape or casing choices from LocalUiStyle during composition, so a theme change
 * recomposes them with the new look. Clicks come only from lambdas the caller passes in. FitText
 * keeps a remembered scale that shrinks across layouts.
 */
package com.valvidex.vpn.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valvidex.vpn.data.PING_FAIL
import com.valvidex.vpn.data.PING_TESTING
import com.valvidex.vpn.ui.theme.LocalPalette
import com.valvidex.vpn.ui.theme.LocalUiStyle
import java.util.Locale

/** Карточка в материале текущего стиля; нажимается, если задан onClick. */
@Composable
fun GCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    brush: Brush? = null,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Click handling is added after styledSurface and before padding, so the whole card, padding
    // included, responds to presses.
    val click = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    Column(modifier.fillMaxWidth().styledSurface(brush = brush).then(click).padding(padding), content = content)
}

/** Строка настроек: иконка, заголовок, подпись, необязательный элемент справа. */
@Composable
fun SettingRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    trailing: (@Composable () -> Unit)? = null,
    tint: Color = LocalPalette.current.primary,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    // clip comes before clickable, so the press feedback is bounded by the 14 dp rounded corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = tint)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            // A null subtitle leaves only the title line.
            subtitle?.let { Text(it, color = p.muted, style = MaterialTheme.typography.labelMedium) }
        }
        // trailing sits after the weighted column, so it stays at the right edge.
        trailing?.invoke()
    }
}

/** Строка настроек с переключателем; нажатие на строку тоже переключает. */
@Composable
fun SwitchRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable { onCheckedChange(!checked) }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = p.primary)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            subtitle?.let { Text(it, color = p.muted, style = MaterialTheme.typography.labelMedium) }
        }
        Spacer(Modifier.width(8.dp))
        Switch(checked, onCheckedChange)
    }
}

/** Заголовок раздела над карточкой. */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // Locale.ROOT keeps uppercasing independent of the device language.
    val label = if (LocalUiStyle.current.upperTitles) text.uppercase(Locale.ROOT) else text
    Text(label, modifier.padding(start = 6.dp, top = 6.dp), color = LocalPalette.current.muted,
        style = MaterialTheme.typography.labelLarge)
}

/** Круглый бейдж с иконкой на подложке её же цвета, как ServerBadge. */
@Composable
fun IconBadge(icon: ImageVector, color: Color = LocalPalette.current.primary, size: Dp = 40.dp) {
    // The backing circle is the icon colour at 16% alpha; the icon is 55% of the size, so 40 dp
    // gives 22 dp.
    Box(Modifier.size(size).clip(CircleShape).background(color.copy(alpha = 0.16f)), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(size * 0.55f), tint = color)
    }
}

/** Кнопка с градиентом палитры; форма следует pillButtons стиля. */
@Composable
fun GradientButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    trailing: ImageVector? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    // RoundedCornerShape(50) is in percent, which rounds the ends into a full pill.
    val shape = if (LocalUiStyle.current.pillButtons) RoundedCornerShape(50) else RoundedCornerShape(4.dp)
    Row(
        modifier.alpha(if (enabled) 1f else 0.5f).clip(shape).background(p.brush)
            .bounceClick(enabled, onClick).padding(horizontal = 22.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Icon(it, null, Modifier.size(20.dp), tint = p.onPrimary); Spacer(Modifier.width(8.dp)) }
        Text(text, color = p.onPrimary, style = MaterialTheme.typography.labelLarge)
        trailing?.let { Spacer(Modifier.width(8.dp)); Icon(it, null, Modifier.size(20.dp), tint = p.onPrimary) }
    }
}

/** Текст, залитый градиентом палитры. */
@Composable
fun GradientText(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    // merge lets the palette brush override any colour in the caller's style.
    Text(text, modifier, style = style.merge(TextStyle(brush = LocalPalette.current.brush)))
}

/** Логотип: круг в градиенте палитры с короной. */
@Composable
fun GloryLogo(size: Dp, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    Canvas(modifier.size(size)) {
        // Only the width is used for both axes, so the crown assumes the square canvas set by
        // size(size).
        val w = this.size.width
        drawCircle(p.brush)
        val crown = Path().apply {
            // Crown points are fractions of the width: a base from 0.27 to 0.73 at height 0.66,
            // with peaks at 0.36, 0.28 and 0.36.
            moveTo(w * 0.27f, w * 0.66f); lineTo(w * 0.25f, w * 0.36f); lineTo(w * 0.39f, w * 0.48f)
            lineTo(w * 0.5f, w * 0.28f); lineTo(w * 0.61f, w * 0.48f); lineTo(w * 0.75f, w * 0.36f)
            lineTo(w * 0.73f, w * 0.66f); close()
        }
        drawPath(crown, p.onPrimary)
    }
}

/** Текст в одну строку, который уменьшается, пока не поместится. */
@Composable
fun FitText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    align: TextAlign? = null,
) {
    // Keyed on text and style, so new text starts again at full size.
    var scale by remember(text, style) { mutableFloatStateOf(1f) }
    Text(
        text, modifier, color = color, fontWeight = fontWeight, textAlign = align,
        maxLines = 1, softWrap = false,
        style = style.copy(fontSize = style.fontSize * scale),
        onTextLayout = { if (it.hasVisualOverflow && scale > 0.4f) scale *= 0.92f },
    )
}

/** Поле ввода в цветах темы. */
@Composable
fun GTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minLines: Int = 1,
) {
    // The 14 dp corners match the settings rows.
    OutlinedTextField(
        value, onValueChange, modifier,
        label = { Text(label) }, singleLine = singleLine, minLines = minLines,
        shape = RoundedCornerShape(14.dp),
    )
}

/** Заглушка пустого списка: иконка, заголовок, пояснение и необязательное действие. */
@Composable
fun EmptyState(icon: ImageVector, title: String, body: String, action: (@Composable () -> Unit)? = null) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        IconBadge(icon, size = 64.dp)
        Spacer(Modifier.height(14.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(body, color = LocalPalette.current.muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        // The optional action gets its own spacer only when one is passed.
        action?.let { Spacer(Modifier.height(18.dp)); it() }
    }
}

/** Пинг сервера: «N мс» или состояние замера (data/Models: -1, -2, -3). */
@Composable
fun PingText(ping: Int) {
    val p = LocalPalette.current
    // The two sentinel values are checked before the general negative case; any other negative
    // value shows a dash.
    val (text, color) = when {
        ping == PING_TESTING -> "проверка…" to p.muted
        ping == PING_FAIL -> "ошибка" to p.danger
        ping < 0 -> "—" to p.muted
        else -> "$ping мс" to when {
            // 299 ms shows as success, 300 to 799 ms as warning, and 800 ms or more as danger.
            ping < 300 -> p.success
            ping < 800 -> p.warning
            else -> p.danger
        }
    }
    Text(text, color = color, style = MaterialTheme.typography.labelLarge)
}
