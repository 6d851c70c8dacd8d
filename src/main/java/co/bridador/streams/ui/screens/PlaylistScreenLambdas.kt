/*
 * Holds the playlist screen's fixed composable pieces: the empty-list message, cancel and
 * open-playlist labels, and the play-next icon. Each is created once, when the object initializes,
 * and every use shares that instance.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.TextSec

internal object PlaylistScreenLambdas {
    /**
     * The LazyItemScope receiver means it can only be invoked as a lazy list item's content.
     */
    internal val emptyPlaylistMessage: @Composable LazyItemScope.() -> Unit = { CenteredMessage(text = "No videos in this playlist yet.") }

    /**
     * The RowScope receiver limits it to row-scoped content slots.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = { Kicker(text = "Cancel", color = TextSec) }

    /**
     * It has no receiver, so it fits any plain composable slot.
     */
    internal val playNextIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = "Play next", tint = RedBright) }

    /**
     * The arrow is a Unicode escape inside the label text.
     */
    internal val openPlaylistLabel: @Composable RowScope.() -> Unit = { Kicker(text = "Open playlist \u2192", color = TextMut) }
}
