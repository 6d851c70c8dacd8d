package co.bridador.streams.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.TextSec

/**
 * Nothing here captures state, so recomposition reuses each lambda unchanged.
 */
internal object SearchScreenLambdas {
    /**
     * The auto-mirrored arrow flips to point right in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TextHi) }

    internal val searchPlaceholder: @Composable () -> Unit = { Text(text = "Search videos, channels, streams") }

    /**
     * A null description marks the icon as decorative, so screen readers skip it.
     */
    internal val searchIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Search, contentDescription = null, tint = TextMut) }

    internal val clearSearchIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Close, contentDescription = "Clear search", tint = TextSec) }

    /**
     * The Int item index is ignored, so every placeholder row is identical.
     */
    internal val placeholderRow: @Composable LazyItemScope.(Int) -> Unit = { VideoRowShimmer() }

    internal val liveNowHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader(title = "Live now") }

    internal val channelsHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader(title = "Channels") }

    internal val videosHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader(title = "Videos") }
}
