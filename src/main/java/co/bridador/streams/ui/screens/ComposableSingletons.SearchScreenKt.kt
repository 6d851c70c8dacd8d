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
internal object `ComposableSingletons$SearchScreenKt` {
    /**
     * The auto-mirrored arrow flips to point right in right-to-left layouts.
     */
    internal val `lambda$-842758716`: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TextHi) }

    internal val `lambda$712700703`: @Composable () -> Unit = { Text(text = "Search videos, channels, streams") }

    /**
     * A null description marks the icon as decorative, so screen readers skip it.
     */
    internal val `lambda$541861246`: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Search, contentDescription = null, tint = TextMut) }

    internal val `lambda$-2018273276`: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Close, contentDescription = "Clear search", tint = TextSec) }

    /**
     * The Int item index is ignored, so every placeholder row is identical.
     */
    internal val `lambda$-595083327`: @Composable LazyItemScope.(Int) -> Unit = { VideoRowShimmer() }

    internal val `lambda$-1527488926`: @Composable LazyItemScope.() -> Unit = { SectionHeader(title = "Live now") }

    internal val `lambda$253622859`: @Composable LazyItemScope.() -> Unit = { SectionHeader(title = "Channels") }

    internal val `lambda$-420443926`: @Composable LazyItemScope.() -> Unit = { SectionHeader(title = "Videos") }
}
