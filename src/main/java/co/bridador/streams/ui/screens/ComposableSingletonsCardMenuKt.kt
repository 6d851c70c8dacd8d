/*
 * Supplies the card menu's trigger icon, a three-dot more-options glyph, as one shared composable
 * lambda.
 */
package co.bridador.streams.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import co.bridador.streams.ui.theme.textSec

internal object `ComposableSingletons$CardMenuKt` {
    /**
     * Tinted with textSec and labelled for screen readers through its content description.
     */
    internal val `lambda$959384020`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = "More options",
            tint = textSec
        )
    }
}
