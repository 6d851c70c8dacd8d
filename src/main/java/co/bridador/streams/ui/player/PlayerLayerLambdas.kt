/*
 * Keeps player-layer composable slots as object fields, so every caller passes the same lambda
 * instance instead of building a new one at each call site.
 */
package co.bridador.streams.ui.player

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import co.bridador.streams.ui.theme.textHi

internal object PlayerLayerLambdas {
  /**
   * Draws nothing. It serves callers that must pass BoxScope content but want none shown.
   */
  @JvmField
  internal val emptyPlaceholder: @Composable BoxScope.() -> Unit = {}

  /**
   * Close-player icon at 26dp tinted with textHi. It captures nothing, so one instance is reused.
   */
  @JvmField
  internal val closePlayerIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Close,
      contentDescription = "Close player",
      modifier = Modifier.size(26.dp),
      tint = textHi,
    )
  }

}
