/*
 * Provides reusable composable lambdas for slot parameters: an empty RowScope block and two icons
 * tinted TextHi.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import co.bridador.streams.ui.theme.TextHi

/**
 * Shared composable lambdas used by the screens.
 */

internal val rowScopeEmptyContent: @Composable RowScope.() -> Unit = {}

/**
 * Kept as a top-level value so callers share one lambda instance; "Back" is the description read
 * by accessibility services.
 */
internal val backNavIcon: @Composable () -> Unit =
    { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = TextHi) }

/**
 * "Open menu" serves as the accessibility description, since the icon shows no text.
 */
internal val openMenuIcon: @Composable () -> Unit =
    { Icon(Icons.Filled.Menu, "Open menu", tint = TextHi) }
