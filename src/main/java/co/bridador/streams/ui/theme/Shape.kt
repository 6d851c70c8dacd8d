package co.bridador.streams.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Streams corner radii.
 */

// --- Radii ----------------------------------------------------------------
/** Cards, thumbnails, dialogs and sheets. */
val CardRadius = 12.dp
/** Buttons, text fields and chips. */
val ButtonRadius = 10.dp
