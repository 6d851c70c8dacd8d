/*
 * Holds the end-screen items and key as Compose state, so readers recompose when they change, next
 * to tap and subscribe callbacks; set replaces all four together, and markSubscribed rewrites the
 * list.
 */
package co.bridador.streams.ui.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import co.bridador.streams.data.model.EndScreenItem

internal object EndScreenSlot {
  var items by mutableStateOf(emptyList<EndScreenItem>())
  var key by mutableStateOf<String?>(null)

  /**
   * These callbacks are plain fields, so replacing them triggers no recomposition.
   */
  var onTap: ((EndScreenItem) -> Unit)? = null
  var onSubscribe: ((EndScreenItem, Boolean) -> Unit)? = null

  fun set(
    key: String?,
    items: List<EndScreenItem>,
    onTap: (EndScreenItem) -> Unit,
    onSubscribe: (EndScreenItem, Boolean) -> Unit,
  ) {
    this.items = items
    this.key = key
    this.onTap = onTap
    this.onSubscribe = onSubscribe
  }

  /** Sets the subscribed flag on the subscribe cards of the given channel. */
  fun markSubscribed(channelId: Int, on: Boolean) {
    // Assigning a new list is what notifies state readers; unmatched items keep their instances.
    items =
        items.map { item ->
          if (item.kind == "subscribe" && item.channelId == channelId) {
            item.copy(subscribed = on)
          } else {
            item
          }
        }
  }
}
