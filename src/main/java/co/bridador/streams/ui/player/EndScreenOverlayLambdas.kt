/*
 * Provides one shared composable that draws an 18 dp white close icon, labelled for accessibility
 * as hiding the end screen.
 */
package co.bridador.streams.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object EndScreenOverlayLambdas {
  @JvmField
  internal val hideEndScreenIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Close,
      contentDescription = "Hide end screen",
      modifier = Modifier.size(18.dp),
      tint = Color.White,
    )
  }

}
