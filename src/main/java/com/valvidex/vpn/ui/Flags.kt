/*
 * Turns server names into a display title, an ISO country code and a leading emoji, and draws a
 * round badge for a server profile. parseServerTitle stores each result in a shared map that is
 * locked during every access; parse splits off a leading flag pair or emoji cluster, and
 * countryFromText searches the COUNTRIES table for alias keywords when no flag gives the code.
 * countryName and countryLatLon read the same table, and countryName falls back to JVM locale
 * names. userCountry picks a two-letter code from the network, the SIM or the locale. ServerBadge
 * reads a profile's parsed title through the title extension and picks a large glyph, a small
 * glyph or a globe icon.
 */
package com.valvidex.vpn.ui

import android.content.Context
import android.telephony.TelephonyManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valvidex.vpn.data.ServerProfile
import com.valvidex.vpn.ui.theme.LocalPalette
import java.util.Locale

/** Регион-индикаторы: пара U+1F1E6..U+1F1FF = флаг страны (ISO 3166-1). */
private const val RI_A = 0x1F1E6
private const val RI_Z = 0x1F1FF

/**
 * The range is inclusive, 26 code points, one per Latin letter A through Z.
 */
private fun isRegional(cp: Int) = cp in RI_A..RI_Z

/**
 * Used both as the display language for JVM country names and for title-casing in countryName.
 */
private val RU = Locale("ru", "RU")

/** Справочник стран: название (RU), координаты центра, алиасы для поиска. */
private val COUNTRIES: Map<String, CountryInfo> = linkedMapOf(
    "RU" to CountryInfo("Россия", 55.7f, 37.6f, listOf("russia", "россия", "moscow", "москва")),
    "NL" to CountryInfo("Нидерланды", 52.4f, 4.9f, listOf("netherlands", "нидерланд", "holland", "голланд", "amsterdam", "амстердам")),
    "DE" to CountryInfo("Германия", 50.1f, 8.7f, listOf("germany", "германи", "frankfurt", "франкфурт", "berlin")),
    "FI" to CountryInfo("Финляндия", 60.2f, 24.9f, listOf("finland", "финлянд", "helsinki", "хельсинки")),
    "SE" to CountryInfo("Швеция", 59.3f, 18.1f, listOf("sweden", "швеци", "stockholm")),
    "NO" to CountryInfo("Норвегия", 59.9f, 10.8f, listOf("norway", "норвеги")),
    "PL" to CountryInfo("Польша", 52.2f, 21.0f, listOf("poland", "польш", "warsaw", "варшав")),
    "LV" to CountryInfo("Латвия", 56.9f, 24.1f, listOf("latvia", "латви", "riga", "рига")),
    "LT" to CountryInfo("Литва", 54.7f, 25.3f, listOf("lithuania", "литв")),
    "EE" to CountryInfo("Эстония", 59.4f, 24.8f, listOf("estonia", "эстони", "tallinn")),
    "FR" to CountryInfo("Франция", 48.9f, 2.35f, listOf("france", "франци", "paris", "париж")),
    "GB" to CountryInfo("Британия", 51.5f, -0.1f, listOf("united kingdom", "britain", "англи", "британи", "london", "лондон")),
    "IE" to CountryInfo("Ирландия", 53.3f, -6.3f, listOf("ireland", "ирланди")),
    "ES" to CountryInfo("Испания", 40.4f, -3.7f, listOf("spain", "испани", "madrid")),
    "PT" to CountryInfo("Португалия", 38.7f, -9.1f, listOf("portugal", "португали")),
    "IT" to CountryInfo("Италия", 45.5f, 9.2f, listOf("italy", "итали", "milan")),
    "CH" to CountryInfo("Швейцария", 47.4f, 8.5f, listOf("switzerland", "швейцари", "zurich")),
    "AT" to CountryInfo("Австрия", 48.2f, 16.4f, listOf("austria", "австри", "vienna")),
    "CZ" to CountryInfo("Чехия", 50.1f, 14.4f, listOf("czech", "чехия", "prague", "праг")),
    "SK" to CountryInfo("Словакия", 48.1f, 17.1f, listOf("slovakia", "словаки")),
    "HU" to CountryInfo("Венгрия", 47.5f, 19.0f, listOf("hungary", "венгри")),
    "RO" to CountryInfo("Румыния", 44.4f, 26.1f, listOf("romania", "румыни")),
    "BG" to CountryInfo("Болгария", 42.7f, 23.3f, listOf("bulgaria", "болгари")),
    "MD" to CountryInfo("Молдова", 47.0f, 28.9f, listOf("moldova", "молдов")),
    "UA" to CountryInfo("Украина", 50.4f, 30.5f, listOf("ukraine", "украин")),
    "BY" to CountryInfo("Беларусь", 53.9f, 27.6f, listOf("belarus", "беларус")),
    "RS" to CountryInfo("Сербия", 44.8f, 20.5f, listOf("serbia", "серби")),
    "GR" to CountryInfo("Греция", 37.98f, 23.7f, listOf("greece", "греци")),
    "CY" to CountryInfo("Кипр", 35.2f, 33.4f, listOf("cyprus", "кипр")),
    "TR" to CountryInfo("Турция", 41.0f, 28.98f, listOf("turkey", "турци", "istanbul", "стамбул")),
    "GE" to CountryInfo("Грузия", 41.7f, 44.8f, listOf("georgia", "грузия", "tbilisi")),
    "AM" to CountryInfo("Армения", 40.2f, 44.5f, listOf("armenia", "армени")),
    "AZ" to CountryInfo("Азербайджан", 40.4f, 49.9f, listOf("azerbaijan", "азербайджан")),
    "KZ" to CountryInfo("Казахстан", 43.2f, 76.9f, listOf("kazakhstan", "казахстан", "almaty")),
    "UZ" to CountryInfo("Узбекистан", 41.3f, 69.2f, listOf("uzbekistan", "узбекистан")),
    "KG" to CountryInfo("Киргизия", 42.9f, 74.6f, listOf("kyrgyz", "кыргыз", "киргиз")),
    "AE" to CountryInfo("ОАЭ", 25.2f, 55.3f, listOf("emirates", "uae", "оаэ", "эмират", "dubai", "дубай")),
    "IL" to CountryInfo("Израиль", 32.1f, 34.8f, listOf("israel", "израил")),
    "SA" to CountryInfo("Саудовская Аравия", 24.7f, 46.7f, listOf("saudi", "сауд")),
    "IN" to CountryInfo("Индия", 19.1f, 72.9f, listOf("india", "индия", "mumbai")),
    "SG" to CountryInfo("Сингапур", 1.35f, 103.8f, listOf("singapore", "сингапур")),
    "HK" to CountryInfo("Гонконг", 22.3f, 114.2f, listOf("hong kong", "hongkong", "гонконг")),
    "JP" to CountryInfo("Япония", 35.7f, 139.7f, listOf("japan", "япони", "tokyo", "токио")),
    "KR" to CountryInfo("Корея", 37.6f, 127.0f, listOf("korea", "корея", "seoul")),
    "CN" to CountryInfo("Китай", 31.2f, 121.5f, listOf("china", "китай")),
    "TW" to CountryInfo("Тайвань", 25.0f, 121.5f, listOf("taiwan", "тайван")),
    "VN" to CountryInfo("Вьетнам", 21.0f, 105.8f, listOf("vietnam", "вьетнам")),
    "TH" to CountryInfo("Таиланд", 13.75f, 100.5f, listOf("thailand", "таиланд")),
    "MY" to CountryInfo("Малайзия", 3.1f, 101.7f, listOf("malaysia", "малайзи")),
    "ID" to CountryInfo("Индонезия", -6.2f, 106.8f, listOf("indonesia", "индонези")),
    "AU" to CountryInfo("Австралия", -33.9f, 151.2f, listOf("australia", "австрали", "sydney")),
    "NZ" to CountryInfo("Новая Зеландия", -36.8f, 174.8f, listOf("new zealand", "зеланди")),
    "US" to CountryInfo("США", 40.7f, -74.0f, listOf("united states", "usa", "сша", "america", "америк", "new york")),
    "CA" to CountryInfo("Канада", 43.7f, -79.4f, listOf("canada", "канад", "toronto")),
    "MX" to CountryInfo("Мексика", 19.4f, -99.1f, listOf("mexico", "мексик")),
    "BR" to CountryInfo("Бразилия", -23.5f, -46.6f, listOf("brazil", "бразили")),
    "AR" to CountryInfo("Аргентина", -34.6f, -58.4f, listOf("argentina", "аргентин")),
    "CL" to CountryInfo("Чили", -33.4f, -70.6f, listOf("chile", "чили")),
    "ZA" to CountryInfo("ЮАР", -26.2f, 28.0f, listOf("south africa", "юар")),
    "EG" to CountryInfo("Египет", 30.0f, 31.2f, listOf("egypt", "египет")),
    "BE" to CountryInfo("Бельгия", 50.85f, 4.35f, listOf("belgium", "бельги")),
    "DK" to CountryInfo("Дания", 55.7f, 12.6f, listOf("denmark", "дания")),
    "IS" to CountryInfo("Исландия", 64.1f, -21.9f, listOf("iceland", "исланди")),
    "LU" to CountryInfo("Люксембург", 49.6f, 6.1f, listOf("luxembourg", "люксембург")),
)

/** Парсинг имён вида «🇳🇱 Нидерланды | VLESS». Результат кэшируется. */
private val parseCache = HashMap<String, ServerTitle>()

/** Эмодзи-кодпоинты, которые начинают «глиф» (потом идут модификаторы/ZWJ/вариационные). */
private fun isEmojiStart(cp: Int): Boolean =
    Character.getType(cp) == Character.OTHER_SYMBOL.toInt() ||
        cp in 0x1F300..0x1FAFF ||
        cp in 0x2600..0x27BF

/**
 * The whole getOrPut, including parse, runs under the lock, so concurrent callers wait and parse
 * runs once per distinct name. Entries are never removed, so every distinct name stays cached.
 */
fun parseServerTitle(name: String): ServerTitle = synchronized(parseCache) {
    parseCache.getOrPut(name) { parse(name) }
}

/**
 * The returned title keeps the original raw string, not the left-trimmed one, whenever parsing
 * falls back.
 */
private fun parse(raw: String): ServerTitle {
    val s = raw.trimStart()
    // A blank or empty name gives no emoji, no country, and the untouched raw string as title.
    if (s.isEmpty()) return ServerTitle(null, null, raw)

    val cp0 = s.codePointAt(0)
    // i is a char index, not a code point index. Flag and most emoji code points lie above U+FFFF
    // and take two chars, so i starts at 2 for them.
    var i = Character.charCount(cp0)
    // Each when branch assigns code and emoji. The final else branch returns early, with no emoji,
    // the whole raw name as title and a country found only by keyword search.
    val code: String?
    val emoji: String?
    when {
        // Флаг страны (пара региональных индикаторов)
        isRegional(cp0) && i < s.length && isRegional(s.codePointAt(i)) -> {
            val cp1 = s.codePointAt(i)
            i += Character.charCount(cp1)
            emoji = s.substring(0, i)
            // Each indicator's offset from RI_A picks the letter: U+1F1F3 minus U+1F1E6 is 13,
            // giving N, and U+1F1F1 gives 11, giving L, so the code is "NL". Any pair yields a
            // code, whether or not COUNTRIES lists it.
            code = "" + ('A' + (cp0 - RI_A)) + ('A' + (cp1 - RI_A))
        }
        // Один эмодзи — поглощаем модификаторы тона, ZWJ-связки и вариационные селекторы
        isEmojiStart(cp0) -> {
            // Extends i over code points that continue the first emoji and stops at the first one
            // that does not.
            while (i < s.length) {
                val cp = s.codePointAt(i)
                when {
                    cp == 0xFE0F || cp == 0x200D || cp in 0x1F3FB..0x1F3FF -> i += Character.charCount(cp) // VS16/ZWJ/тон
                    // codePointBefore checks that the code point just consumed was a ZWJ. So two
                    // emoji joined by a ZWJ are kept as one glyph, while two emoji written side by
                    // side end the glyph after the first.
                    s.codePointBefore(i) == 0x200D && isEmojiStart(cp) -> i += Character.charCount(cp) // после ZWJ
                    else -> break
                }
            }
            // emoji holds the first glyph with its modifiers, and code stays null, so the country
            // can come only from the text after it.
            emoji = s.substring(0, i)
            code = null
        }
        else -> return ServerTitle(null, countryFromText(raw), raw)
    }
    // Strips any leading run of spaces and the listed separators, then whitespace at both ends.
    // For "🇳🇱 Нидерланды | VLESS" this leaves "Нидерланды | VLESS", because separators inside the
    // text are kept.
    val rest = s.substring(i).trimStart(' ', '|', '-', '·', '•', ':', '\u00A0').trim()
    // A flag-derived code takes priority over keywords, so a flag plus another country's name in
    // the text still yields the flag's code.
    val country = code ?: countryFromText(rest)
    // A name that is only a glyph, such as a lone flag, keeps the trimmed raw name, the glyph
    // itself, as title.
    val title = rest.ifEmpty { raw.trim() }
    return ServerTitle(emoji, country, title)
}

/** ISO-код страны по ключевому слову в тексте. */
private fun countryFromText(t: String): String? {
    // Lowercasing with Locale.ROOT matches the all-lowercase aliases for both Latin and Cyrillic
    // input.
    val s = t.lowercase(Locale.ROOT)
    // The table is a linked map, so countries are tried in the order listed and the first alias
    // found as a substring wins. For "Amsterdam via Frankfurt" this gives NL, because NL comes
    // before DE.
    for ((code, ci) in COUNTRIES) {
        for (a in ci.aliases) if (s.contains(a)) return code
    }
    return null
}

/** Удобный доступ из composable: результат кэшируется по имени сервера. */
val ServerProfile.title: ServerTitle get() = parseServerTitle(name)

/** Русское название страны по ISO-коду (или null). */
fun countryName(code: String?): String? {
    if (code.isNullOrBlank()) return null
    // Map lookup is case-sensitive, so only uppercase codes such as "DE" hit the table. Other
    // codes fall through to the JVM lookup.
    COUNTRIES[code]?.short?.let { return it }
    // Locale.getDisplayCountry returns the code itself when it has no localized name, so the
    // filter turns an unknown code into null. It also turns a blank result into null.
    val jvm = Locale("", code).getDisplayCountry(RU).takeIf { it.isNotBlank() && it != code }
    // Title-cases only the first character using Russian rules and leaves the rest as the JVM
    // returned it.
    return jvm?.replaceFirstChar { it.titlecase(RU) }
}

/** Координаты центра страны. */
fun countryLatLon(code: String?): Pair<Float, Float>? =
    code?.let { COUNTRIES[it] }?.let { it.lat to it.lon }

/**
 * Страна пользователя: сеть → SIM → локаль устройства, иначе RU.
 */
fun userCountry(ctx: Context): String {
    // getSystemService may return null. The safe calls then put nulls in the list, and runCatching
    // turns any exception from the reads into null.
    val tm = ctx.getSystemService(TelephonyManager::class.java)
    // Takes the first value that is exactly two characters long and not blank, then uppercases it.
    // For example, an empty network code and a SIM code of "de" give "DE". "RU" is returned only
    // when all three values fail the test.
    return listOf(
        runCatching { tm?.networkCountryIso }.getOrNull(),
        runCatching { tm?.simCountryIso }.getOrNull(),
        Locale.getDefault().country,
    ).firstOrNull { !it.isNullOrBlank() && it.length == 2 }?.uppercase() ?: "RU"
}

/** ISO-код → эмодзи-флаг ("RU" → 🇷🇺). */
fun flagEmoji(code: String): String = code.uppercase().map {
    // Each character becomes one code point offset from RI_A, so "RU" maps to RI_A plus 17 and
    // RI_A plus 20. Uppercasing first lets "ru" produce the same flag.
    String(Character.toChars(RI_A + (it - 'A')))
}.joinToString("")

/**
 * Глиф сервера в круглом баджике: крупный флаг страны, либо эмодзи из имени, либо глобус.
 */
@Composable
fun ServerBadge(
    profile: ServerProfile?,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    // A null profile leaves t and glyph null, so the badge shows the globe icon.
    val t = profile?.title
    val density = LocalDensity.current
    val glyph = t?.icon
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(palette.surface2.copy(alpha = 0.7f))
            .border(1.dp, Color.White.copy(alpha = 0.18f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Branches are tried in order: a known country with a glyph, then any glyph, then the
        // icon.
        when {
            // requiredSize ignores the parent's 40dp-style constraint. At the default size the
            // inner box is 68dp and the flag text is 48dp, so the flag overflows and the earlier
            // CircleShape clip crops it to the badge.
            t?.country != null && glyph != null -> Box(
                // Флаг крупнее кадра — обрезается кругом.
                modifier = Modifier.requiredSize(size * 1.7f),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = glyph,
                    style = TextStyle(
                        fontSize = with(density) { (size * 1.2f).toSp() },
                        textAlign = TextAlign.Center,
                    ),
                )
            }
            // An emoji with no known country is drawn inside the circle at 0.52 of the size, about
            // 20.8dp for a 40dp badge.
            glyph != null -> Text(
                text = glyph,
                style = TextStyle(
                    fontSize = with(density) { (size * 0.52f).toSp() },
                    textAlign = TextAlign.Center,
                ),
            )
            else -> Icon(GIcons.globe, null, Modifier.size(size * 0.55f), tint = palette.primary)
        }
    }
}
