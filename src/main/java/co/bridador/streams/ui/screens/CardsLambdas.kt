/*
 * Supplies the card's save-to-list icon as one shared composable lambda, so every use reuses a
 * single instance.
 */
package co.bridador.streams.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import co.bridador.streams.ui.theme.textSec

internal object CardsLambdas {
    /**
     * Uses the auto-mirrored playlist-add icon, which flips in right-to-left layouts, tinted with
     * textSec.
     */
    internal val saveToListIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.PlaylistAdd,
            contentDescription = "Save to a list",
            tint = textSec
        )
    }
}
