/*
 * Provides one shared composable that draws the back arrow tinted with the theme's high-emphasis
 * text colour.
 */
package co.bridador.streams.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import co.bridador.streams.ui.theme.textHi

internal object PlayerSettingsLambdas {
  /**
   * The AutoMirrored icon flips direction in right-to-left layouts.
   */
  @JvmField
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Back",
      tint = textHi,
    )
  }

}
