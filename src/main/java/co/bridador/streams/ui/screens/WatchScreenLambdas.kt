/*
 * Holds the watch screen's fixed composable content as stored lambda values: a row label,
 * lazy-list headers, an empty-comments message and a divider, plus receiverless slots for comment
 * input. Because each is a val on an object, callers reuse one lambda instance instead of creating
 * a new one each recomposition.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import co.bridador.streams.ui.theme.Line
import co.bridador.streams.ui.theme.RedBright

/** Shared composable lambdas used by the watch screen. */
internal object WatchScreenLambdas {
  /**
   * The RowScope receiver limits this lambda to row content slots.
   */
  internal val startOverLabel: @Composable RowScope.() -> Unit = @Composable {
    Kicker("Start over", color = RedBright)
  }

  internal val relatedVideosHeader: @Composable LazyItemScope.() -> Unit = @Composable {
    SectionHeader(title = "Related videos")
  }

  internal val commentsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
    SectionHeader(title = "Comments")
  }

  internal val noCommentsMessage: @Composable LazyItemScope.() -> Unit = @Composable {
    CenteredMessage(text = "No comments yet. Be the first.")
  }

  /**
   * Unlike the list-item lambdas, this takes no receiver, so it fits plain composable slot
   * parameters.
   */
  internal val commentPlaceholder: @Composable () -> Unit = @Composable {
    Text(text = "Add a comment…")
  }

  /**
   * The content description gives this textless icon a label for accessibility services.
   */
  internal val postCommentIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = "Post comment")
  }

  /**
   * The 8 dp top padding spaces the divider below the preceding item.
   */
  internal val commentsDivider: @Composable LazyItemScope.() -> Unit = @Composable {
    HorizontalDivider(
      modifier = Modifier.padding(top = 8.dp),
      color = Line,
    )
  }
}
