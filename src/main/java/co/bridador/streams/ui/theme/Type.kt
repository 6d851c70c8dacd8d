/*
 * Builds the app's Material 3 typography from three bundled faces: Barlow for body, label and most
 * title text, the Hacked face for headlineLarge, headlineMedium and titleLarge, and IBM Plex Mono
 * for a small label style. Each font family is loaded through Compose Multiplatform resources
 * inside a @Composable getter, so these values can only be read during composition. The display
 * slots and headlineSmall keep the default Material metrics from base and only swap their family
 * to Barlow.
 */
package co.bridador.streams.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import co.bridador.streams.resources.Res
import co.bridador.streams.resources.barlow_bold
import co.bridador.streams.resources.barlow_medium
import co.bridador.streams.resources.barlow_regular
import co.bridador.streams.resources.barlow_semibold
import co.bridador.streams.resources.hacked
import co.bridador.streams.resources.ibm_plex_mono_medium
import org.jetbrains.compose.resources.Font

/**
 * Default Material 3 Typography, read only for the slots that keep stock metrics while switching
 * to Barlow.
 */
private val base = Typography()

/** Barlow UI font family. */
val BrandFont: FontFamily
    /**
     * Each weight maps to its own resource file, so the SemiBold used by titles and labels comes
     * from barlow_semibold rather than being synthesized from another weight.
     */
    @Composable get() = FontFamily(
        Font(Res.font.barlow_regular, FontWeight.Normal),
        Font(Res.font.barlow_medium, FontWeight.Medium),
        Font(Res.font.barlow_semibold, FontWeight.SemiBold),
        Font(Res.font.barlow_bold, FontWeight.Bold),
    )

/** Hacked — display face for headlines and titles. */
val DisplayFont: FontFamily
    /**
     * A single face with no weight given, so it is registered as Normal; the styles that use it
     * request Normal to match.
     */
    @Composable get() = FontFamily(Font(Res.font.hacked))

/** IBM Plex Mono, medium weight. */
val MonoFont: FontFamily
    @Composable get() = FontFamily(Font(Res.font.ibm_plex_mono_medium, FontWeight.Medium))

/** Small mono label style. */
val MonoLabel: TextStyle
    /**
     * Tracking in em scales with size, so 0.14em at 11.5sp gives about 1.61sp between letters.
     */
    @Composable get() = TextStyle(
        fontFamily = MonoFont,
        fontWeight = FontWeight.Medium,
        fontSize = 11.5.sp,
        lineHeight = 15.sp,
        letterSpacing = 0.14.em,
    )

/**
 * Only the family changes; size, weight, line height and letter spacing of the receiver are kept.
 */
@Composable
private fun TextStyle.barlow() = copy(fontFamily = BrandFont)

val AppTypography: Typography
    /**
     * A new Typography is built on every read. Label styles set no lineHeight, so theirs stays
     * unspecified, and their em spacing scales with size, for example 0.1em at 15sp gives 1.5sp.
     */
    @Composable get() = Typography(
        // Display sizes keep the base styles in Barlow.
        displayLarge = base.displayLarge.barlow(),
        displayMedium = base.displayMedium.barlow(),
        displaySmall = base.displaySmall.barlow(),
        // Headline / title — hacked face.
        headlineLarge = TextStyle(
            fontFamily = DisplayFont,
            fontWeight = FontWeight.Normal,
            fontSize = 30.sp,
            lineHeight = 36.sp,
            letterSpacing = 0.5.sp,
        ),
        headlineMedium = TextStyle(
            fontFamily = DisplayFont,
            fontWeight = FontWeight.Normal,
            fontSize = 26.sp,
            lineHeight = 32.sp,
            letterSpacing = 0.5.sp,
        ),
        headlineSmall = base.headlineSmall.barlow(),
        titleLarge = TextStyle(
            fontFamily = DisplayFont,
            fontWeight = FontWeight.Normal,
            fontSize = 22.sp,
            lineHeight = 28.sp,
            letterSpacing = 0.4.sp,
        ),
        // UI — barlow.
        titleMedium = TextStyle(
            fontFamily = BrandFont,
            fontWeight = FontWeight.SemiBold,
            fontSize = 17.sp,
            lineHeight = 22.sp,
            letterSpacing = 0.sp,
        ),
        titleSmall = TextStyle(
            fontFamily = BrandFont,
            fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp,
            lineHeight = 20.sp,
        ),
        bodyLarge = TextStyle(
            fontFamily = BrandFont,
            fontWeight = FontWeight.Normal,
            fontSize = 16.sp,
            lineHeight = 23.sp,
        ),
        bodyMedium = TextStyle(
            fontFamily = BrandFont,
            fontWeight = FontWeight.Normal,
            fontSize = 15.sp,
            lineHeight = 21.sp,
        ),
        bodySmall = TextStyle(
            fontFamily = BrandFont,
            fontWeight = FontWeight.Normal,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        ),
        labelLarge = TextStyle(
            fontFamily = BrandFont,
            fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp,
            letterSpacing = 0.1.em,
        ),
        labelMedium = TextStyle(
            fontFamily = BrandFont,
            fontWeight = FontWeight.SemiBold,
            fontSize = 13.sp,
            letterSpacing = 0.06.em,
        ),
        labelSmall = TextStyle(
            fontFamily = BrandFont,
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp,
            letterSpacing = 0.06.em,
        ),
    )
