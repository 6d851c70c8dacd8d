package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import co.bridador.streams.ui.nav.LocalOpenDrawer
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut
import co.bridador.streams.ui.theme.textSec

/**
 * Each value captures no state, so one shared instance serves every use and no new lambda is
 * allocated on recomposition.
 */
internal object ComposableSingletons {
  val `lambda-1`: @Composable (() -> Unit) = @Composable {
    BrandWordmark()
  }

  val `lambda-2`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    OsdHero(video = null)
  }

  val `lambda-3`: @Composable (() -> Unit) = @Composable {
    Icon(
      imageVector = Icons.Filled.Menu,
      contentDescription = "Open menu",
      tint = textHi,
    )

  }

  // The menu button is only shown when a drawer opener is provided.
  val `lambda-4`: @Composable (() -> Unit) = @Composable {
    // A null opener emits nothing, so the slot stays empty. The button reuses lambda-3 as its
    // content.
    LocalOpenDrawer.current?.let { open ->
      IconButton(onClick = open, content = `lambda-3`)
    }
  }

  val `lambda-6`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionHeader(
      title = "Live now",
    )

  }

  val `lambda-7`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionHeader(
      title = "Recent uploads",
    )

  }

  val `lambda-8`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    StateMessage(
      title = "No videos yet",
      message = "New uploads show up here as soon as they're published.",
      icon = Icons.Filled.VideoLibrary,
    )
  }

  val `lambda-9`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Kicker(
      text = "Tip: long-press a video to save it to a list",
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
      color = textMut,
      maxLines = 2,
    )

  }

  /**
   * The Int item index is ignored, so every placeholder row is identical.
   */
  val `lambda-10`: @Composable (LazyItemScope.(Int) -> Unit) = @Composable {
    VideoCardShimmer()
  }

  val `lambda-11`: @Composable (() -> Unit) = @Composable {
    Icon(
      imageVector = Icons.Filled.Search,
      contentDescription = "Search",
      tint = textHi,
    )

  }

  /**
   * Tinted textSec, unlike the Menu and Search icons, which use textHi.
   */
  val `lambda-12`: @Composable (() -> Unit) = @Composable {
    Icon(
      imageVector = Icons.Filled.Refresh,
      contentDescription = "Refresh",
      tint = textSec,
    )

  }
}
