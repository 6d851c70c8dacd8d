package co.bridador.streams.ui.nav

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Equality and copy cover the route, the label and both icons.
 */
private data class Tab(
    val route: String,
    val label: String,
    val on: ImageVector,
    val off: ImageVector,
)
