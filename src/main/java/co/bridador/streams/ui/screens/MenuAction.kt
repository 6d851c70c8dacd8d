/*
 * Holds one menu entry's label, optional icon and click callback.
 */
package co.bridador.streams.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class MenuAction(
    val label: String,
    val icon: ImageVector? = null,
    val onClick: () -> Unit,
)
