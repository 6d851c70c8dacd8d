/*
 * Provides one shared composable that draws a 20 dp close icon tinted with the theme's secondary
 * text colour.
 */
package co.bridador.streams.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import co.bridador.streams.ui.theme.textSec

internal object CardsOverlayLambdas {
  @JvmField
  internal val closeCardsIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Close,
      contentDescription = "Close cards",
      modifier = Modifier.size(20.dp),
      tint = textSec,
    )
  }

}
