/*
 * Builds the appearance settings screen as one scrolling column of sections: home-layout tiles
 * with their switches, then grids of themes, fonts, interface styles and animated backgrounds.
 * Each tile works out whether it is selected by comparing its id with a Prefs state value, and its
 * click writes the matching Prefs id setter. The highlight therefore follows Prefs, and the screen
 * keeps no selection of its own. The only local state is a dialog key that opens the text-colour
 * chooser and clears when that dialog closes. Grids are made by chunking each list, and short rows
 * are padded with weighted spacers so every tile in a section keeps the same width.
 */
package com.valvidex.vpn.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvidex.vpn.data.Prefs
import com.valvidex.vpn.ui.AnimatedBackground
import com.valvidex.vpn.ui.FitText
import com.valvidex.vpn.ui.GCard
import com.valvidex.vpn.ui.GIcons
import com.valvidex.vpn.ui.SectionTitle
import com.valvidex.vpn.ui.SettingRow
import com.valvidex.vpn.ui.SwitchRow
import com.valvidex.vpn.ui.appear
import com.valvidex.vpn.ui.Backgrounds
import com.valvidex.vpn.ui.bounceClick
import com.valvidex.vpn.ui.selectPop
import com.valvidex.vpn.ui.styledSurface
import com.valvidex.vpn.ui.theme.GloryFont
import com.valvidex.vpn.ui.theme.GloryPalette
import com.valvidex.vpn.ui.theme.UiStyle
import com.valvidex.vpn.ui.theme.Fonts
import com.valvidex.vpn.ui.theme.LocalPalette
import com.valvidex.vpn.ui.theme.LocalUiStyle
import com.valvidex.vpn.ui.theme.Themes

// Экран «Оформление»: вид главного экрана, тумблеры, выбор темы, шрифта, стиля и фона.
// Застывший кадр для невыбранных миниатюр фона.
private val StillFrame = mutableStateOf(7.5f)

/**
 * Ids are stored through Prefs.homeLayoutId. The second value is only the tile title.
 */
val HomeLayouts = listOf("board" to "Табло", "orb" to "Кнопка", "compact" to "Пропуск")
/**
 * Uses the same ids as HomeLayouts. LayoutTile falls back to an empty hint for any id that has no
 * entry here.
 */
private val LayoutHints = mapOf("board" to "Глобус и страна точками", "orb" to "Большая кнопка с орбитами", "compact" to "Карточка сервера и таймер")

// Режимы цвета текста для диалога выбора.
private val TextModes = listOf(0 to "Авто — по фону темы", 1 to "Всегда светлый", 2 to "Всегда тёмный")

/**
 * onBack goes only to BackHeader. The text-colour dialog is composed after the outer Column rather
 * than inside the scrolled content, so it is not part of the scroll.
 */
@Composable
fun AppearanceScreen(onBack: () -> Unit) {
    // Null means no dialog is open. "text" is the only key this screen sets or checks.
    var dialog by remember { mutableStateOf<String?>(null) }
    val palette = LocalPalette.current
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        BackHeader("Оформление", onBack)
        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(bottom = 24.dp),
        ) {
        SectionTitle("Главный экран", Modifier.appear(0))
        // Вид главной - три плитки-предпросмотра.
        Row(modifier = Modifier.fillMaxWidth().appear(1), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for ((id, title) in HomeLayouts) {
                // The tile's selected state is read from Prefs.homeLayout while the click writes
                // through Prefs.homeLayoutId. The check mark shows on whichever tile matches the
                // value homeLayout holds after that write.
                LayoutTile(id, title, id == Prefs.homeLayout.value, Modifier.weight(1f)) { Prefs.homeLayoutId = id }
            }
        }
        Spacer(Modifier.height(10.dp))
        GCard(Modifier.appear(2), padding = 8.dp) {
            // Переключатель относится только к «Табло», поэтому показываем его по условию.
            if (Prefs.homeLayout.value == "board") {
                // This row is shown only while the board layout is stored. Switching to another
                // layout removes it from the card but leaves the stored globe flag untouched.
                SwitchRow(GIcons.globe, "Глобус с маршрутом", "Точка летит к серверу при подключении", Prefs.homeGlobe.value) { Prefs.homeGlobeOn = it }
            }
            SwitchRow(GIcons.apps, "Точечный шрифт", "Названия и таймер как на табло", Prefs.homeDots.value) { Prefs.homeDotsOn = it }
            SwitchRow(GIcons.bolt, "Анимации", "Плавные переходы, появление карточек, нажатия", Prefs.animations.value) { Prefs.animationsOn = it }
            // The stored mode is clamped to 0..2 before indexing TextModes, so a stray value such
            // as 5 shows the "always dark" label and -1 shows Auto instead of throwing. The swatch
            // shows palette.text, the text colour currently in effect.
            SettingRow(
                GIcons.palette, "Цвет текста", TextModes[Prefs.textMode.value.coerceIn(0, 2)].second,
                trailing = { Box(modifier = Modifier.size(18.dp).clip(CircleShape).background(palette.text)) },
                onClick = { dialog = "text" },
            )
        }

        // The title count comes from Themes.size, so it tracks the list below.
        SectionTitle("Цветовая тема · ${Themes.size}", Modifier.appear(3))
        GCard(Modifier.appear(4), padding = 12.dp) {
            // Сетка тем по пять в ряд.
            for (row in Themes.chunked(5)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A tile is selected when its id equals Prefs.theme.value, and a click stores
                    // that id through Prefs.themeId.
                    for (theme in row) ThemeTile(theme, theme.id == Prefs.theme.value, Modifier.weight(1f)) { Prefs.themeId = theme.id }
                    // Pads the last row so its tiles stay one fifth wide. With 12 themes the rows
                    // hold 5, 5 and 2 tiles, so the last row gets 3 spacers. repeat(0) adds
                    // nothing to full rows.
                    repeat(5 - row.size) { Spacer(Modifier.weight(1f)) }
                }
                Spacer(Modifier.height(6.dp))
            }
        }

        SectionTitle("Шрифт · ${Fonts.size - 1}", Modifier.appear(5))
        GCard(Modifier.appear(6), padding = 12.dp) {
            // Fonts are laid out four to a row, padded the same way. For example, 10 fonts give
            // rows of 4, 4 and 2, and the last row gets two spacers.
            for (row in Fonts.chunked(4)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    for (f in row) FontTile(f, f.id == Prefs.font.value, Modifier.weight(1f)) { Prefs.fontId = f.id }
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                }
                Spacer(Modifier.height(6.dp))
            }
        }

        // Внешний вид интерфейса -- основной стиль, плитки.
        SectionTitle("Стиль интерфейса", Modifier.appear(7))
        GCard(Modifier.appear(8), padding = 12.dp) {
            // Styles are laid out in pairs with no padding spacer. If the count is odd, the lone
            // tile in the last row takes the whole width, because it is the only weighted child.
            for (s in com.valvidex.vpn.ui.theme.UiStyles.chunked(2)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    for (st in s) StyleTile(st, st.id == Prefs.uiStyle.value, Modifier.weight(1f)) { Prefs.uiStyleId = st.id }
                }
            }
        }

        // Фон: выбранная миниатюра анимирована, остальные показывают застывший кадр.
        SectionTitle("Анимированный фон", Modifier.appear(9))
        GCard(Modifier.appear(10), padding = 12.dp) {
            for (row in Backgrounds.chunked(4)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    for (bg in row) {
                        // Selection is decided per background by comparing its id with
                        // Prefs.background.value.
                        val isSelected = bg.id == Prefs.background.value
                        Column(
                            modifier = Modifier.weight(1f).selectPop(isSelected).clip(RoundedCornerShape(14.dp))
                                .bounceClick { Prefs.backgroundId = bg.id }.padding(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The 0.62 aspect ratio makes each thumbnail a portrait frame, the
                            // same shape as the layout previews.
                            Box(
                                modifier = Modifier.fillMaxWidth().aspectRatio(0.62f).clip(RoundedCornerShape(14.dp)).background(palette.bg)
                                    .border(if (isSelected) 2.5.dp else 1.dp, if (isSelected) palette.primary else palette.border, RoundedCornerShape(14.dp)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Текущий фон -- живая анимация. Остальные зависшие кадры.
                                if (isSelected) AnimatedBackground(id = bg.id, modifier = Modifier.fillMaxSize()) else AnimatedBackground(id = bg.id, modifier = Modifier.fillMaxSize(), frame = StillFrame)
                                // The "none" background draws a dash over the plain palette.bg
                                // box, so the tile is not left empty.
                                if (bg.id == "none") Text("—", color = palette.muted)
                                // CheckDot is drawn after the background, so it sits on top of the
                                // animation.
                                if (isSelected) CheckDot()
                            }
                            Text(bg.name, color = if (isSelected) palette.primary else palette.muted, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
                        }
                    }
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                }
                Spacer(Modifier.height(6.dp))
            }
        }
        }
    }

    if (dialog == "text") {
        // The raw stored textMode is passed here, not the clamped index used for the label. A pick
        // stores the mode through Prefs.textModeId and then clears the key, which closes the
        // dialog.
        ChoiceDialog("Цвет текста", TextModes, Prefs.textMode.value, { dialog = null }) { Prefs.textModeId = it; dialog = null }
    }
}

// Кружок с галкой — отметка выбранной плитки.
@Composable
private fun CheckDot() {
    // Uses the active palette's primary and onPrimary colours, so the mark matches the current
    // theme. LayoutTile and the background thumbnails both use it.
    val palette = LocalPalette.current
    Box(modifier = Modifier.size(24.dp).clip(CircleShape).background(palette.primary), contentAlignment = Alignment.Center) {
        Icon(Icons.Default.Check, null, tint = palette.onPrimary, modifier = Modifier.size(16.dp))
    }
}

// Плитка темы: фон темы, кружок с её градиентом; выбранная выделена рамкой и галкой.
@Composable
private fun ThemeTile(theme: GloryPalette, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The frame and label use the active palette, so the selection highlight follows the current
    // theme. The inside of the tile uses this theme's own colours, so it previews that theme.
    val palette = LocalPalette.current
    // selectPop comes before clip and bounceClick in the modifier chain, so its effect covers the
    // whole tile, label included.
    Column(
        modifier = modifier.selectPop(selected).clip(RoundedCornerShape(14.dp)).bounceClick { onClick() }.padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(16.dp)).background(theme.bg)
                .border(if (selected) 2.5.dp else 1.dp, if (selected) palette.primary else palette.border, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The swatch shows the theme's gradient through Brush.linearGradient, which needs at
            // least two colours in theme.gradient.
            Box(modifier = Modifier.size(30.dp).clip(CircleShape).background(Brush.linearGradient(theme.gradient)), contentAlignment = Alignment.Center) {
                // The check is tinted with the previewed theme's onPrimary rather than the active
                // one, so it contrasts with that theme's own gradient.
                if (selected) Icon(Icons.Default.Check, null, tint = theme.onPrimary, modifier = Modifier.size(18.dp))
            }
        }
        // The label is tinted with the active palette, following the same split as the frame.
        Text(theme.name, color = if (selected) palette.primary else palette.muted, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
    }
}

// Плитка с мини-схемой того, как выглядит главный экран в этом макете.
@Composable
private fun LayoutTile(id: String, title: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val palette = LocalPalette.current
    Column(
        modifier = modifier.selectPop(selected).clip(RoundedCornerShape(16.dp)).bounceClick { onClick() },
        horizontalAlignment = Alignment.Start,
    ) {
        // styledSurface receives a glow only when the tile is selected. Unselected tiles pass
        // null.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(0.62f)
                .styledSurface(glow = if (selected) palette.primary else null).padding(10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Every coordinate is a fraction of the canvas width or height, so the sketch scales
            // with the tile size and keeps its proportions.
            Canvas(modifier = Modifier.fillMaxSize()) {
                val w = size.width
                val h = size.height
                val faint = palette.text.copy(alpha = 0.35f)
                // Any id other than "board" or "orb" falls through to the compact sketch,
                // including unknown ids.
                when (id) {
                    "board" -> {
                        // Глобус, строка точек, полоса, две кнопки и нижняя панель.
                        drawCircle(palette.primary.copy(alpha = 0.25f), w * 0.32f, Offset(w / 2, h * 0.24f))
                        drawCircle(palette.text.copy(alpha = 0.4f), w * 0.32f, Offset(w / 2, h * 0.24f), style = Stroke(1.dp.toPx()))
                        // Seven dots are spaced 0.09w apart starting at 0.1w, so the last dot sits
                        // at 0.64w. On a 100 px canvas they run from 10 to 64 px.
                        repeat(7) { i -> drawCircle(palette.text, 1.6.dp.toPx(), Offset(w * 0.1f + i * w * 0.09f, h * 0.55f)) }
                        bar(this, faint, w, h * 0.63f, 0.6f)
                        // A corner radius of h is far larger than the bar's height, which rounds
                        // its ends into a pill. The two buttons are 0.48w wide each, leaving a
                        // 0.04w gap between them.
                        drawRoundRect(palette.primary, Offset(0f, h * 0.72f), Size(w * 0.48f, h * 0.08f), CornerRadius(h))
                        drawRoundRect(faint, Offset(w * 0.52f, h * 0.72f), Size(w * 0.48f, h * 0.08f), CornerRadius(h))
                        // The bottom panel starts at 0.85h and is 0.15h tall, so it ends exactly
                        // at the bottom edge.
                        drawRoundRect(faint.copy(alpha = 0.2f), Offset(0f, h * 0.85f), Size(w, h * 0.15f), CornerRadius(6.dp.toPx()))
                    }
                    "orb" -> {
                        // Большая кнопка
                        val c = Offset(w / 2, h * 0.36f)
                        // All three shapes share the centre c: a halo of radius 0.46w, a ring of
                        // 0.38w and a solid button of 0.26w. At w = 100 the halo spans 92 px, just
                        // inside the canvas.
                        drawCircle(palette.primary.copy(alpha = 0.15f), w * 0.46f, c)
                        drawCircle(palette.primary.copy(alpha = 0.5f), w * 0.38f, c, style = Stroke(1.dp.toPx()))
                        drawCircle(palette.primary, w * 0.26f, c)
                        // The two bars of 0.7w and 0.45w sketch a title line and a shorter
                        // subtitle line.
                        bar(this, faint, w, h * 0.72f, 0.7f)
                        bar(this, faint, w, h * 0.8f, 0.45f)
                        drawRoundRect(faint.copy(alpha = 0.2f), Offset(0f, h * 0.88f), Size(w, h * 0.12f), CornerRadius(6.dp.toPx()))
                    }
                    else -> {
                        // Пропуск: карточка сервера, строка точек, кнопка и нижняя панель.
                        drawRoundRect(palette.primary.copy(alpha = 0.18f), Offset(0f, 0f), Size(w, h * 0.42f), CornerRadius(8.dp.toPx()))
                        drawCircle(palette.primary, w * 0.11f, Offset(w * 0.2f, h * 0.1f))
                        bar(this, faint, w, h * 0.22f, 0.7f)
                        bar(this, faint, w, h * 0.31f, 0.4f)
                        // Six dots 0.15w apart run from 0.1w to 0.85w.
                        repeat(6) { i -> drawCircle(palette.text, 2.dp.toPx(), Offset(w * 0.1f + i * w * 0.15f, h * 0.55f)) }
                        drawRoundRect(palette.primary, Offset(0f, h * 0.7f), Size(w, h * 0.1f), CornerRadius(h))
                        // When fill is passed, bar paints with fill and ignores color. This call
                        // gives a taller panel, 0.12h high, that reaches the bottom edge.
                        bar(this, faint, w, h * 0.88f, 1.0f, h * 0.12f, faint.copy(alpha = 0.2f))
                    }
                }
            }
            // The check is aligned to the box's top-end corner, inside its 10 dp padding, over the
            // sketch.
            if (selected) Box(modifier = Modifier.align(Alignment.TopEnd)) { CheckDot() }
        }
        Text(title, color = if (selected) palette.primary else palette.text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(start = 2.dp, top = 6.dp))
        // A hint can wrap to two lines, which keeps the three tiles roughly the same height.
        Text(LayoutHints[id] ?: "", color = palette.muted, style = MaterialTheme.typography.labelMedium, maxLines = 2, modifier = Modifier.padding(start = 2.dp))
    }
}

/**
 * Draws a left-aligned pill at height y whose width is widthPart of w and whose corner radius is
 * half its height. For example, w = 100 and widthPart = 0.6 give a 60 px bar. The default 4 dp
 * height is converted inside scope.run because toPx needs the DrawScope's density.
 */
private fun bar(scope: DrawScope, color: Color, w: Float, y: Float, widthPart: Float, height: Float = scope.run { 4.dp.toPx() }, fill: Color = color) =
    scope.drawRoundRect(fill, Offset(0f, y), Size(w * widthPart, height), CornerRadius(height / 2))

// Плитка стиля с мини-превью того, как выглядят карточки в этом стиле.
@Composable
private fun StyleTile(st: UiStyle, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val palette = LocalPalette.current
    Column(
        modifier = modifier.selectPop(selected).clip(RoundedCornerShape(16.dp)).bounceClick { onClick() }.padding(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The background blends the first and last colours of the active palette's gradient, so
        // palette.gradient must not be empty.
        Box(
            modifier = Modifier.fillMaxWidth().height(96.dp).clip(RoundedCornerShape(16.dp))
                .background(Brush.linearGradient(listOf(palette.gradient.first().copy(alpha = 0.45f), palette.bg, palette.gradient.last().copy(alpha = 0.35f))))
                .border(if (selected) 2.5.dp else 1.dp, if (selected) palette.primary else palette.border, RoundedCornerShape(16.dp))
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Overriding LocalUiStyle with this tile's style makes styledSurface below draw in the
            // previewed style rather than the active one. The palette is not overridden, so the
            // colours stay those of the current theme.
            CompositionLocalProvider(LocalUiStyle provides st) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The first sample card is a plain styledSurface. The second one below passes
                    // glow = palette.primary, so the tile shows both looks of the previewed style.
                    Row(
                        modifier = Modifier.fillMaxWidth().styledSurface().padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(modifier = Modifier.size(14.dp).clip(CircleShape).background(palette.brush))
                        Box(modifier = Modifier.padding(start = 8.dp).height(6.dp).fillMaxWidth(0.7f).clip(RoundedCornerShape(3.dp)).background(palette.text.copy(alpha = 0.5f)))
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().styledSurface(glow = palette.primary).padding(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(modifier = Modifier.height(6.dp).fillMaxWidth(0.5f).clip(RoundedCornerShape(3.dp)).background(palette.primary))
                    }
                }
            }
        }
        // The name takes the remaining width, so the check icon stays at the row's right end.
        Row(modifier = Modifier.padding(start = 2.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(st.name, color = if (selected) palette.primary else palette.text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            if (selected) Icon(Icons.Default.Check, null, tint = palette.primary, modifier = Modifier.size(18.dp))
        }
        // The description has no line limit, so tiles with longer descriptions can grow taller
        // than their neighbour.
        Text(st.description, color = palette.muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(start = 2.dp))
        Spacer(Modifier.width(1.dp))
    }
}

// Маленькая плитка со сэмплом шрифта; без своего семейства берётся шрифт текущего стиля.
@Composable
private fun FontTile(f: GloryFont, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val palette = LocalPalette.current
    // Unlike the other tiles, this one paints its own fill and border. The selected font gets a
    // primary tint, and the others get a faint surface2 fill.
    Column(
        modifier = modifier.selectPop(selected).clip(RoundedCornerShape(14.dp))
            .background(if (selected) palette.primary.copy(alpha = .14f) else palette.surface2.copy(alpha = .4f))
            .border(if (selected) 2.dp else 1.dp, if (selected) palette.primary else palette.border, RoundedCornerShape(14.dp))
            .bounceClick { onClick() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A font with no family falls back to the font of the current UI style. Size and line
        // height are both multiplied by f.scale, so a scale of 1.2 gives 24 sp text with a 32.4 sp
        // line height.
        FitText(
            "Аа Glory",
            style = MaterialTheme.typography.titleLarge.copy(fontFamily = f.family ?: LocalUiStyle.current.font, fontSize = 20.sp * f.scale, lineHeight = 27.sp * f.scale),
        )
        // The font name is kept to one line so it does not wrap under the sample.
        Text(f.name, color = if (selected) palette.primary else palette.muted, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}
