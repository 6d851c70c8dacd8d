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

/**
 * None of these lambdas captures state, so each is one shared instance reused on every
 * recomposition.
 */
internal object `ComposableSingletons$PlaylistScreensKt` {
    /**
     * Takes LazyItemScope so it can be passed directly as a list item when the playlist is empty.
     */
    internal val `lambda$90587265`: @Composable LazyItemScope.() -> Unit = { CenteredMessage(text = "No videos in this playlist yet.") }

    internal val `lambda$-1103326860`: @Composable RowScope.() -> Unit = { Kicker(text = "Cancel", color = TextSec) }

    internal val `lambda$-272203300`: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = "Play next", tint = RedBright) }

    internal val `lambda$2144382972`: @Composable RowScope.() -> Unit = { Kicker(text = "Open playlist \u2192", color = TextMut) }
}
