/*
 * Holds the channel screen's fixed list items, a Videos section header and an empty-channel
 * message, as single shared lambda instances.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ChannelScreenKt` {
    internal val `lambda$-1929832638`: @Composable (LazyItemScope.() -> Unit) = { SectionHeader("Videos") }

    internal val `lambda$-482781411`: @Composable (LazyItemScope.() -> Unit) = { CenteredMessage("No videos on this channel yet.") }
}
