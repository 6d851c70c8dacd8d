/*
 * Holds fixed lazy-list item contents for the analytics screen as object values, so each header or
 * empty-state message is one lambda instance reused on every use.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$AnalyticsScreenKt` {
    internal val `lambda$-1926573372`: @Composable (LazyItemScope.() -> Unit) = { SectionHeader("Top videos") }

    internal val `lambda$-1650225827`: @Composable (LazyItemScope.() -> Unit) = { CenteredMessage("No videos yet.") }

    internal val `lambda$1973990085`: @Composable (LazyItemScope.() -> Unit) = { SectionHeader("Traffic sources") }

    internal val `lambda$1185182407`: @Composable (LazyItemScope.() -> Unit) = { SectionHeader("Live streams") }

    internal val `lambda$-2044629666`: @Composable (LazyItemScope.() -> Unit) = { CenteredMessage("No live streams in this range.") }

    /**
     * Same header text as the earlier traffic-sources lambda, but a separate value and so a
     * distinct instance.
     */
    internal val `lambda$1884746045`: @Composable (LazyItemScope.() -> Unit) = { SectionHeader("Traffic sources") }
}
