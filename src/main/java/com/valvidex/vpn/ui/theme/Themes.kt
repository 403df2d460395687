/*
 * Holds the app's palettes, fonts and UI styles as fixed lists and looks each one up by a stored
 * string id, falling back to the first entry when the id is unknown. GloryTheme reads the chosen
 * style, theme, text mode and font from Prefs. It raises the palette's muted colour until it
 * reaches a contrast of 4.5, then applies the text-mode override. From that palette it builds a
 * Material colour scheme and a scaled, shadowed typography, and it publishes the palette, style
 * and font scale through composition locals for the screens below. contentOn and mutedOn choose
 * text colours for any background by a single luminance cut-off.
 */
package com.valvidex.vpn.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valvidex.vpn.R
import com.valvidex.vpn.data.Prefs

/** Все палитры приложения, светлые и тёмные. Пользователь выбирает любую
 *  в Настройках. */
val Themes: List<GloryPalette> = listOf(
    GloryPalette("arctic", "Арктика", false, Color(0xFFF2F6FB),
        Color(0xFFFFFFFF), Color(0xFFE3ECF7), Color(0xFF2563EB),
        Color(0xFF06B6D4), listOf(Color(0xFF06B6D4), Color(0xFF2563EB), Color(0xFF4F46E5))),
    GloryPalette("amoled", "AMOLED", true, Color(0xFF000000),
        Color(0xFF0B0B0C), Color(0xFF161618), Color(0xFFFFFFFF),
        Color(0xFFA1A1AA), listOf(Color(0xFFFFFFFF), Color(0xFFD4D4D8), Color(0xFF8E8E93)),
        muted = Color(0xFF9A9AA0)),
    GloryPalette("sky", "Небо", false, Color(0xFFEFF7FF),
        Color(0xFFFFFFFF), Color(0xFFDCEEFF), Color(0xFF0EA5E9),
        Color(0xFF6366F1), listOf(Color(0xFF7DD3FC), Color(0xFF0EA5E9), Color(0xFF6366F1))),
    GloryPalette("lilac", "Сирень", false, Color(0xFFF7F3FF),
        Color(0xFFFFFFFF), Color(0xFFEDE4FF), Color(0xFF7C3AED),
        Color(0xFFEC4899), listOf(Color(0xFFC4B5FD), Color(0xFF8B5CF6), Color(0xFFEC4899))),
    GloryPalette("peach", "Персик", false, Color(0xFFFFF6F0),
        Color(0xFFFFFFFF), Color(0xFFFFE6D6), Color(0xFFF97316),
        Color(0xFFEF4444), listOf(Color(0xFFFDBA74), Color(0xFFF97316), Color(0xFFEF4444))),
    GloryPalette("sand", "Песок", false, Color(0xFFFAF6EE),
        Color(0xFFFFFFFF), Color(0xFFF1E8D6), Color(0xFFB7791F),
        Color(0xFF2F855A), listOf(Color(0xFFF6E05E), Color(0xFFD69E2E), Color(0xFFB7791F))),
    GloryPalette("paper", "Бумага", false, Color(0xFFF5F5F4),
        Color(0xFFFFFFFF), Color(0xFFE7E5E4), Color(0xFF18181B),
        Color(0xFF71717A), listOf(Color(0xFF52525B), Color(0xFF27272A), Color(0xFF09090B))),
    GloryPalette("sakura", "Сакура", false, Color(0xFFFFF5F8),
        Color(0xFFFFFFFF), Color(0xFFFFE4EC), Color(0xFFE84A7F),
        Color(0xFFB56CFF), listOf(Color(0xFFFF9BB8), Color(0xFFE84A7F), Color(0xFFB56CFF))),
    GloryPalette("mint", "Мята", false, Color(0xFFF1FBF7),
        Color(0xFFFFFFFF), Color(0xFFDDF5EA), Color(0xFF10B981),
        Color(0xFF0EA5E9), listOf(Color(0xFF34D399), Color(0xFF10B981), Color(0xFF0EA5E9))),
    // — тёмные —
    GloryPalette("graphite", "Графит", true, Color(0xFF111214),
        Color(0xFF1B1D21), Color(0xFF26292E), Color(0xFFE5E7EB),
        Color(0xFF60A5FA), listOf(Color(0xFFF3F4F6), Color(0xFF9CA3AF), Color(0xFF60A5FA))),
    GloryPalette("emerald", "Изумруд", true, Color(0xFF06140F),
        Color(0xFF0E2219), Color(0xFF153024), Color(0xFF34D399),
        Color(0xFFFBBF24), listOf(Color(0xFF6EE7B7), Color(0xFF34D399), Color(0xFF047857))),
    GloryPalette("deepsea", "Глубина", true, Color(0xFF020B1A),
        Color(0xFF0A1830), Color(0xFF112443), Color(0xFF38BDF8),
        Color(0xFF818CF8), listOf(Color(0xFF22D3EE), Color(0xFF38BDF8), Color(0xFF818CF8))),
    GloryPalette("rose", "Роза", true, Color(0xFF16080F),
        Color(0xFF24101A), Color(0xFF331726), Color(0xFFFB7185),
        Color(0xFFF0ABFC), listOf(Color(0xFFFDA4AF), Color(0xFFFB7185), Color(0xFFE11D48))),
    GloryPalette("royal", "Королевский", true, Color(0xFF0A0F2C),
        Color(0xFF141A40), Color(0xFF1E2655), Color(0xFFFFD166),
        Color(0xFF4361EE), listOf(Color(0xFFFFD166), Color(0xFFF4A261), Color(0xFF4361EE))),
    GloryPalette("midnight", "Полночь", true, Color(0xFF0B1020),
        Color(0xFF141B2E), Color(0xFF1D2640), Color(0xFF5B8CFF),
        Color(0xFF9D6BFF), listOf(Color(0xFF5B8CFF), Color(0xFF7A5CFF), Color(0xFFB06BFF))),
    GloryPalette("neon", "Неон", true, Color(0xFF07070C),
        Color(0xFF12121C), Color(0xFF1C1C2A), Color(0xFF00F5D4),
        Color(0xFFF72585), listOf(Color(0xFF00F5D4), Color(0xFF00BBF9), Color(0xFFF72585))),
    GloryPalette("cyber", "Киберпанк", true, Color(0xFF0D0221),
        Color(0xFF1A0B3B), Color(0xFF261150), Color(0xFFFCEE0A),
        Color(0xFFFF2A6D), listOf(Color(0xFFFCEE0A), Color(0xFFFF2A6D), Color(0xFF05D9E8))),
    GloryPalette("ocean", "Океан", true, Color(0xFF041C2C),
        Color(0xFF0B2A3F), Color(0xFF123852), Color(0xFF2EC4F1),
        Color(0xFF48E5C2), listOf(Color(0xFF48E5C2), Color(0xFF2EC4F1), Color(0xFF1A73E8))),
    GloryPalette("aurora", "Аврора", true, Color(0xFF08131A),
        Color(0xFF10222C), Color(0xFF17303D), Color(0xFF7CF5B5),
        Color(0xFF8B7CF5), listOf(Color(0xFF7CF5B5), Color(0xFF5BC0EB), Color(0xFF8B7CF5))),
    GloryPalette("forest", "Лес", true, Color(0xFF0B1A12),
        Color(0xFF13261B), Color(0xFF1B3325), Color(0xFF4ADE80),
        Color(0xFFA3E635), listOf(Color(0xFFA3E635), Color(0xFF4ADE80), Color(0xFF059669))),
    GloryPalette("sunset", "Закат", true, Color(0xFF1A0E14),
        Color(0xFF2A1620), Color(0xFF3A1F2C), Color(0xFFFF7A59),
        Color(0xFFFFB86B), listOf(Color(0xFFFFB86B), Color(0xFFFF7A59), Color(0xFFE83F6F))),
    GloryPalette("crimson", "Багровый", true, Color(0xFF140808),
        Color(0xFF221010), Color(0xFF301818), Color(0xFFFF4D4D),
        Color(0xFFFF9F43), listOf(Color(0xFFFF9F43), Color(0xFFFF4D4D), Color(0xFFB3001B))),
    GloryPalette("lavender", "Лаванда", true, Color(0xFF15111F),
        Color(0xFF211A31), Color(0xFF2C2342), Color(0xFFC4A7FF),
        Color(0xFFFF9ECD), listOf(Color(0xFFC4A7FF), Color(0xFF9D7BFF), Color(0xFFFF9ECD))),
    GloryPalette("coffee", "Кофе", true, Color(0xFF17110D),
        Color(0xFF241A14), Color(0xFF31241B), Color(0xFFD4A373),
        Color(0xFFE9C46A), listOf(Color(0xFFE9C46A), Color(0xFFD4A373), Color(0xFF8B5E3C))),
)

/**
 * Linear search by id, so an unknown or empty stored id yields "arctic", the first palette, rather
 * than failing. Themes must stay non-empty, because first() throws NoSuchElementException on an
 * empty list.
 */
fun paletteById(id: String): GloryPalette = Themes.firstOrNull { it.id == id } ?: Themes.first()

/** Доступные шрифты. */
val Fonts: List<GloryFont> = listOf(
    GloryFont("system", "Как в стиле", null),
    GloryFont("inter", "Inter", variable(R.font.font_inter), 0.97f),
    GloryFont("montserrat", "Montserrat", variable(R.font.font_montserrat), 0.92f),
    GloryFont("manrope", "Manrope", variable(R.font.font_manrope)),
    GloryFont("rubik", "Rubik", variable(R.font.font_rubik), 0.97f),
    GloryFont("nunito", "Nunito", variable(R.font.font_nunito)),
    GloryFont("comfortaa", "Comfortaa", variable(R.font.font_comfortaa), 0.93f),
    GloryFont("unbounded", "Unbounded", variable(R.font.font_unbounded), 0.8f),
    GloryFont("exo2", "Exo 2", variable(R.font.font_exo2), 0.97f),
    GloryFont("jetbrains", "JetBrains Mono", variable(R.font.font_jetbrains), 0.88f),
    GloryFont("russo", "Russo One",
        FontFamily(Font(R.font.font_russo)), 0.9f),
)

/** FontFamily из вариативного шрифта: по одному Font на каждый вес (Regular, Medium,
 *  SemiBold, Bold, Black) с соответствующей настройкой оси weight. */
@OptIn(ExperimentalTextApi::class)
private fun variable(res: Int): FontFamily {
    // Pairs each value on the weight axis with the FontWeight that requests it, so asking for
    // FontWeight.SemiBold selects the entry whose variation setting is 600.
    val weights = listOf(400 to FontWeight.Normal, 500 to FontWeight.Medium,
        600 to FontWeight.SemiBold, 700 to FontWeight.Bold, 900 to FontWeight.Black)
    // All five Font entries point at the same resource, res, and differ only in declared weight
    // and axis setting, so one variable file serves every weight the typography uses.
    return FontFamily(weights.map { (w, weight) ->
        Font(res, weight = weight,
            variationSettings = FontVariation.Settings(FontVariation.weight(w)))
    })
}

/**
 * Unknown ids fall back to the "system" entry, whose family is null, so GloryTheme then uses the
 * style's own font.
 */
fun fontById(id: String): GloryFont = Fonts.firstOrNull { it.id == id } ?: Fonts.first()

/** 10 разных дизайнов, от классики до неона. */
val UiStyles: List<UiStyle> = listOf(
    UiStyle("glass", "Стекло", "Матовое стекло, как в Telegram", Material.GLASS,
        radius = 26.dp, blur = 26.dp, tint = 0.42f, rim = 0.35f, sheen = true),
    UiStyle("liquid", "Жидкое стекло", "Объёмные капли с бликом", Material.GLASS,
        radius = 34.dp, blur = 38.dp, tint = 0.30f, rim = 0.6f, sheen = true, borderWidth = 1.3.dp),
    UiStyle("clear", "Прозрачное", "Тонкое чистое стекло", Material.GLASS,
        radius = 22.dp, blur = 14.dp, tint = 0.2f, rim = 0.65f),
    UiStyle("gradient", "Градиент", "Стекло в цветах темы", Material.GRADIENT,
        radius = 24.dp, blur = 22.dp, tint = 0.45f, rim = 0.3f, sheen = true),
    UiStyle("neon", "Неон", "Светящиеся контуры", Material.NEON,
        radius = 18.dp, tint = 0.82f, borderWidth = 1.5.dp),
    UiStyle("neumorph", "Неоморфизм", "Мягкие выпуклые формы", Material.NEUMORPH,
        radius = 26.dp, borderWidth = 0.dp),
    UiStyle("brutal", "Брутализм", "Резкие рамки и тени", Material.BRUTAL,
        radius = 6.dp,
        borderWidth = 2.5.dp, upperTitles = true, pillButtons = false),
    UiStyle("terminal", "Терминал", "Моноширинный, как консоль", Material.OUTLINE,
        radius = 2.dp, tint = 0.9f,
        borderWidth = 1.5.dp, font = FontFamily.Monospace, upperTitles = true, floatingNav = false, pillButtons = false),
    UiStyle("minimal", "Минимал", "Плоско и спокойно", Material.SOLID,
        radius = 14.dp, tint = 0.72f, borderWidth = 0.dp, floatingNav = false),
    UiStyle("classic", "Классика", "Плотные карточки", Material.SOLID,
        radius = 22.dp,
        floatingNav = false),
)

/**
 * Static local: a new value recomposes the whole provided subtree instead of tracking reads. The
 * default "glass" style applies only where no GloryTheme provides one.
 */
val LocalUiStyle = staticCompositionLocalOf { UiStyles.first() }

/**
 * Same fallback rule as paletteById: an unknown id gives "glass", the first style, and UiStyles
 * must not be empty.
 */
fun uiStyleById(id: String): UiStyle = UiStyles.firstOrNull { it.id == id } ?: UiStyles.first()

/**
 * Default palette for composables placed outside GloryTheme. Inside it, the adjusted palette from
 * GloryTheme replaces this.
 */
val LocalPalette = staticCompositionLocalOf { Themes.first() }

/** Множитель размера текста от выбранного шрифта. */
val LocalFontScale = staticCompositionLocalOf { 1f }

/**
 * Root theme composable. The order of steps matters: the palette is adjusted first, then the
 * colour scheme and typography are derived from that adjusted palette, and only then are the
 * locals provided around content.
 */
@Composable
fun GloryTheme(content: @Composable () -> Unit) {
    // Each preference is read through .value during composition. The style, palette and font are
    // recomputed whenever this composable runs again.
    val style = uiStyleById(Prefs.uiStyle.value)
    // The palette seen by the whole UI is built here, so every later use of p, including shadows
    // and the colour scheme, sees the corrected muted colour and any text override.
    val p = paletteById(Prefs.theme.value).let { base ->
        // Читаемость: приглушённый цвет (описания, цифры) подтягивается к цвету текста,
        // пока не станет достаточно контрастным к фону.
        val safeMuted = readableMuted(base)
        // copy changes only muted. Every other field of the base palette, such as primary, surface
        // and border, is carried over unchanged.
        val withMuted = base.copy(muted = safeMuted)
        // Mode 1 forces light text and mode 2 forces dark text. Any other value, such as 0, keeps
        // the palette's own text colour and the contrast-checked muted colour. The forced muted
        // colours replace the readableMuted result and are not checked for contrast.
        when (Prefs.textMode.value) {
            // Light text pair for mode 1, applied even on light palettes.
            1 -> withMuted.copy(           // светлый текст
                text = Color(0xFFF7F6FB), muted = Color(0xFFC9C6D3))
            // Dark text pair for mode 2, applied even on dark palettes.
            2 -> withMuted.copy(           // тёмный текст
                text = Color(0xFF131118), muted = Color(0xFF4F4A5A))
            else -> withMuted
        }
    }
    // Both branches receive the same roles. Only the base scheme differs, so any role not set
    // here, such as tertiary, takes the dark or light default chosen by p.dark. The outline role
    // is muted at half alpha, while outlineVariant uses the palette border.
    val cs = if (p.dark) darkColorScheme(
        primary = p.primary, onPrimary = p.onPrimary, secondary = p.secondary,
        background = p.bg, onBackground = p.text,
        surface = p.surface, onSurface = p.text,
        surfaceVariant = p.surface2, onSurfaceVariant = p.muted,
        error = p.danger, outline = p.muted.copy(alpha = .5f), outlineVariant = p.border,
        surfaceContainer = p.surface, surfaceContainerHigh = p.surface2,
        surfaceContainerHighest = p.surface2, surfaceContainerLow = p.surface,
    ) else lightColorScheme(
        primary = p.primary, onPrimary = p.onPrimary, secondary = p.secondary,
        background = p.bg, onBackground = p.text,
        surface = p.surface, onSurface = p.text,
        surfaceVariant = p.surface2, onSurfaceVariant = p.muted,
        error = p.danger, outline = p.muted.copy(alpha = .5f), outlineVariant = p.border,
        surfaceContainer = p.surface, surfaceContainerHigh = p.surface2,
        surfaceContainerHighest = p.surface2, surfaceContainerLow = p.surface,
    )
    // Palette and style are provided around MaterialTheme, so code reading LocalPalette or
    // LocalUiStyle sees the same values used to build the scheme and typography.
    CompositionLocalProvider(LocalPalette provides p, LocalUiStyle provides style) {
        // Font lookup happens inside the provider, but it depends only on Prefs and not on the
        // provided locals.
        val f = fontById(Prefs.font.value)
        // The font family is chosen in order: the user's font, else the style's font (Monospace
        // for "terminal"), else null, which means the default family. The chosen font's scale
        // sizes the typography, and LocalFontScale exposes that scale to custom-sized text.
        MaterialTheme(
            colorScheme = cs,
            typography = gloryTypography(style, p, f.family ?: style.font, f.scale),
            content = {
                CompositionLocalProvider(
                    LocalContentColor provides p.text,   // иконки/текст по умолчанию = текст темы
                    LocalFontScale provides f.scale,
                ) { content() }
            },
        )
    }
}

/** Типографика с тенью — чтобы текст не сливался с цветным фоном. Шрифт — выбранный
 *  пользователем, а если он не задан — из дизайна. */
private fun gloryTypography(style: UiStyle, p: GloryPalette, family: FontFamily?, scale: Float): Typography {
    // Тень только на стеклянных и неоновом дизайнах.
    val shadow = if (style.isGlass || style.material == Material.NEON) {
        // The shadow colour is the opposite of the text colour, so it separates text from busy
        // backgrounds. Text with luminance above 0.5, such as the light text of mode 1, gets a
        // black shadow at 55% alpha. Darker text gets a white shadow at 70% alpha.
        val sc = if (p.text.luminance() > 0.5f) Color.Black.copy(alpha = 0.55f)
        else Color.White.copy(alpha = 0.7f)
        // The offset is 1.5 px downward with an 8 px blur. Styles that are neither glass nor neon
        // get null, so their text has no shadow.
        Shadow(color = sc, offset = androidx.compose.ui.geometry.Offset(0f, 1.5f), blurRadius = 8f)
    } else null
    // Text is centred within the line box, and Trim.None keeps the extra leading above the first
    // line and below the last one.
    val lh = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None)
    // Font size and line height are both multiplied by the font scale, but letter spacing is not.
    // For example, titleLarge at 20 with Montserrat's 0.92 gives 18.4 sp, and its line height is
    // 18.4 × 1.32 ≈ 24.29 sp. PlatformTextStyle(true) turns on includeFontPadding.
    fun s(size: Float, weight: FontWeight, ls: Double = 0.0) = TextStyle(
        fontSize = (size * scale).sp, fontWeight = weight, fontFamily = family,
        letterSpacing = ls.sp, shadow = shadow,
        lineHeight = (size * scale * 1.32f).sp, platformStyle = PlatformTextStyle(true),
        lineHeightStyle = lh,
    )
    // Only these thirteen roles are replaced. displayLarge and displayMedium keep the Typography
    // defaults, without the shadow, family or scale.
    return Typography(
        displaySmall = s(34f, FontWeight.Black),
        headlineLarge = s(30f, FontWeight.Black, 0.5),
        headlineMedium = s(24f, FontWeight.Bold),
        headlineSmall = s(22f, FontWeight.Bold),
        titleLarge = s(20f, FontWeight.Bold),
        titleMedium = s(16f, FontWeight.SemiBold),
        titleSmall = s(14f, FontWeight.SemiBold),
        bodyLarge = s(15f, FontWeight.Normal),
        bodyMedium = s(14f, FontWeight.Normal),
        bodySmall = s(12f, FontWeight.Normal),
        labelLarge = s(14f, FontWeight.SemiBold),
        labelMedium = s(12f, FontWeight.Medium),
        labelSmall = s(11f, FontWeight.Medium),
    )
}

/** Приглушённый цвет второго плана, который читается на фоне палитры.
 *  Цель — WCAG-контраст ≥ 4.5:1; при нехватке цвет смещается к основному тексту. */
private fun readableMuted(p: GloryPalette): Color {
    // опорный фон: тёмный для тёмных палитр, белый для светлых
    val bgRef = if (p.dark) Color(0xFF1A1526) else Color.White
    // Starts from the palette's own muted colour and returns it unchanged if it already meets the
    // target.
    var candidate = p.muted
    // пока контраст мал, шагами по 0.1 смещаемся от muted к основному тексту
    var t = 0f
    // The reference background is fixed (0xFF1A1526 for dark palettes, white for light ones)
    // rather than the palette's bg. Against white, contrast ≥ 4.5 means 1.05/(L + 0.05) ≥ 4.5, so
    // luminance L must be at most about 0.183.
    while (contrast(candidate, bgRef) < 4.5f && t < 1f) {
        // The loop runs about ten steps, and it ends once t reaches 1 even if the contrast is
        // still below 4.5.
        t += 0.1f
        // Each step blends from the original muted colour, not the previous candidate, so the
        // candidate after step n is n × 10% of the way to the text colour.
        candidate = lerp(p.muted, p.text, t)
    }
    // If even full text colour misses the target, the last blend, at or near the text colour, is
    // returned anyway.
    return candidate
}

/**
 * Computes the contrast ratio (L1 + 0.05) / (L2 + 0.05) from relative luminance. The result lies
 * between 1 and 21, and the argument order does not matter.
 */
private fun contrast(a: Color, b: Color): Float {
    val la = a.luminance(); val lb = b.luminance()
    // Putting the brighter luminance on top keeps the ratio at 1 or above. Black against white
    // gives (1 + 0.05) / (0 + 0.05) = 21, and two equal colours give 1.
    val (hi, lo) = maxOf(la, lb) to minOf(la, lb)
    return (hi + 0.05f) / (lo + 0.05f)
}

/** Цвет текста, читаемый поверх произвольного фона (тёмного или светлого).
 *  Тёмный → белый, светлый → почти-чёрный. */
fun contentOn(bg: Color): Color =
    if (bg.luminance() > 0.42f) Color(0xFF131118) else Color(0xFFFFFFFF)

/** Приглушённый цвет, читаемый поверх произвольного фона. */
fun mutedOn(bg: Color): Color =
    if (bg.luminance() > 0.42f) Color(0xFF55505F) else Color(0xFFC9C6D3)
