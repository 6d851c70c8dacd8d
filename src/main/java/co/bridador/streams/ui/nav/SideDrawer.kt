package co.bridador.streams.ui.nav

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.textSec

/**
 * Held as top-level values, so one lambda instance is reused on every use.
 */
private val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Close menu", tint = textSec)
}

/**
 * The RowScope receiver means it only fits Row-scoped content slots.
 */
private val tryAgainText: @Composable RowScope.() -> Unit = {
    Text("Try again", color = redBright)
}
