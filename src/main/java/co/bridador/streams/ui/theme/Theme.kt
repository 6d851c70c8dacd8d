/*
 * Builds one dark Material 3 color scheme by mapping Material's color roles onto the app's color
 * tokens, then wraps content in MaterialTheme with that scheme and AppTypography. Roles not named
 * in the darkColorScheme call keep that function's dark defaults.
 */
package co.bridador.streams.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * The app is dark only: Material's roles are filled from the color tokens.
 */
private val SleeplessColors = darkColorScheme(
    primary = SleeplessRed,
    onPrimary = TextHi,
    primaryContainer = SleeplessRedDeep,
    onPrimaryContainer = TextHi,
    secondary = Amber,
    onSecondary = Ink,
    tertiary = Positive,
    onTertiary = Ink,
    background = Ink,
    onBackground = TextHi,
    surface = Surface1,
    onSurface = TextHi,
    surfaceVariant = Surface2,
    onSurfaceVariant = TextSec,
    surfaceContainerLowest = Ink,
    surfaceContainerLow = Surface1,
    surfaceContainer = Surface2,
    surfaceContainerHigh = Surface3,
    surfaceContainerHighest = Surface3,
    outline = LineStrong,
    outlineVariant = Line,
    error = RedBright,
    onError = Ink,
)

/** Material 3 over the Streams colors and [AppTypography]. */
@Composable
fun SleeplessTheme(content: @Composable () -> Unit) {
    // The scheme is one top-level value built once, so every call passes the same instance; shapes
    // are not passed, so MaterialTheme's default shapes apply.
    MaterialTheme(
        colorScheme = SleeplessColors,
        typography = AppTypography,
        content = content,
    )
}
