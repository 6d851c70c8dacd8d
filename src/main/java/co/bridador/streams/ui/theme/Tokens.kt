package co.bridador.streams.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

/**
 * Other spellings the screens use for the tokens in Color.kt, Type.kt and Shape.kt.
 * Each one reads the declared token, so a value changes in one place only. They live in their
 * own file because `ink` and `Ink` would get the same JVM getter in one file.
 */

// --- Brand / accent ------------------------------------------------------
val sleeplessRed = SleeplessRed
val redBright = RedBright
val sleeplessRedDeep = SleeplessRedDeep
val lampRed = LampRed

// --- Surfaces -------------------------------------------------------------
val ink = Ink
val surface1 = Surface1
val surface2 = Surface2
val surface3 = Surface3

// --- Borders ------------------------------------------------------------
val line = Line
val lineStrong = LineStrong
val lineLight = LineLight
val hairline = LineSoft

// --- Text ---------------------------------------------------------------
val textHi = TextHi
val textSec = TextSec
val textMut = TextMut
val cream = Cream
val ink200 = TextMut

// --- Semantic -----------------------------------------------------------
val amber = Amber
val positive = Positive

// --- Radii ----------------------------------------------------------------
val cardRadius = CardRadius
val buttonRadius = ButtonRadius

// --- Type -----------------------------------------------------------------
val brandFont: FontFamily
    @Composable get() = BrandFont

val monoLabel: TextStyle
    @Composable get() = MonoLabel
