/*
 * Keeps the browse screens' fixed list items (channel and video section headers and an empty-topic
 * message) as single reused lambda instances.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object BrowseScreensLambdas {
    internal val channelsHeader: @Composable (LazyItemScope.() -> Unit) = { SectionHeader("Channels") }

    internal val videosHeader: @Composable (LazyItemScope.() -> Unit) = { SectionHeader("Videos") }

    /**
     * Shown for a topic with no public videos, and points the user to the channel rows listed
     * before it.
     */
    internal val emptyTopicMessage: @Composable (LazyItemScope.() -> Unit) = { CenteredMessage("No public videos in this topic yet. Open a channel above to see all of its videos.") }
}
