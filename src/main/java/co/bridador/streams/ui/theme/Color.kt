/*
 * Top-level Compose color tokens written as ARGB Long literals, where the leading byte is alpha;
 * Brand builds its gradients from Ink, the two scrim values and the two main reds.
 */
package co.bridador.streams.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Streams color tokens.
 */

// --- Brand / accent ------------------------------------------------------
val SleeplessRed = Color(0xFFC4141F)
val RedBright = Color(0xFFFF4D55)
/**
 * Start color of Brand.RedWash, which runs from this darker red to SleeplessRed.
 */
val SleeplessRedDeep = Color(0xFF8A0E12)
val LampRed = Color(0xFFFF2B3A)

// --- Surfaces -------------------------------------------------------------
val Ink = Color(0xFF000002)
/**
 * Surface steps grow lighter from 1 to 3, each a little above Ink.
 */
val Surface1 = Color(0xFF070606)
val Surface2 = Color(0xFF0B0B0D)
val Surface3 = Color(0xFF131316)

// --- Borders ------------------------------------------------------------
val Line = Color(0xFF2A1416)
val LineStrong = Color(0xFF3D1A1E)
/**
 * These two are translucent white, so they tint whatever surface lies beneath rather than drawing
 * one fixed color.
 */
val LineSoft = Color(0x14FFFFFF)
val LineLight = Color(0x59FFFFFF)

// --- Text ---------------------------------------------------------------
val TextHi = Color(0xFFF1F2F5)
val TextSec = Color(0xFFCFD3DA)
val TextMut = Color(0xFF9AA0AA)
val TextFaint = Color(0xFF6B707A)
/** Warm off-white, for the odd icon that should read softer than TextHi. */
val Cream = Color(0xFFF3EAD8)

// --- OSD ------------------------------------------------------------------
val OsdGreen = Color(0xFFE9FFE4)

// --- Semantic -----------------------------------------------------------
val Amber = Color(0xFFD8C18A)
val Positive = Color(0xFF80DEC1)

// --- Scrims / translucencies ---------------------------------------------
val ScrimTop = Color(0x00000000)
/**
 * Same RGB as Ink but with a high alpha, so Brand.PosterScrim fades from fully transparent
 * ScrimTop into almost solid backdrop.
 */
val ScrimBottom = Color(0xE6000002)
