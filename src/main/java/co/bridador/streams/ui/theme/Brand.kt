package co.bridador.streams.ui.theme

import androidx.compose.ui.graphics.Brush

/**
 * Composite gradients built from the color tokens.
 */
object Brand {
    /** App backdrop — flat near-black. */
    val AppBackground: Brush
        get() = Brush.verticalGradient(
            listOf(Ink, Ink),
        )

    /** Transparent-to-dark scrim. */
    val PosterScrim: Brush
        get() = Brush.verticalGradient(
            listOf(ScrimTop, ScrimBottom),
        )

    /** Deep-red to brand-red wash. */
    val RedWash: Brush
        get() = Brush.linearGradient(
            listOf(SleeplessRedDeep, SleeplessRed),
        )
}
