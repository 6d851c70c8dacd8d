package co.bridador.streams.data

import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.model.Feed
import co.bridador.streams.data.model.SearchResults
import co.bridador.streams.data.model.StreamItem
import co.bridador.streams.data.model.Video

object SearchLogic {
  /** Delay before a typed query is searched. */
  const val DEBOUNCE_MS = 350L

  /** No point searching until there's at least a couple of characters. */
  const val MIN_CHARS = 2

  /** Collapses runs of whitespace so "a   b" and " a b" issue the same query. */
  fun normalize(raw: String): String = raw.trim().replace(Regex("\\s+"), " ")

  /**
   * Length is counted after normalizing, so " a " has length 1 and isn't searched.
   */
  fun shouldSearch(raw: String): Boolean = normalize(raw).length >= MIN_CHARS

  /**
   * A case-insensitive substring filter over already-loaded channels and feed data.
   */
  fun fallback(raw: String, channels: List<Channel>, feed: Feed?): SearchResults {
    val q = normalize(raw)
    // A short query yields empty results rather than matching everything.
    if (q.length < MIN_CHARS) return SearchResults()

    // Null fields never match; any one matching field keeps the item.
    fun hit(vararg fields: String?) = fields.any { it?.contains(q, ignoreCase = true) == true }

    // A null feed leaves videos and streams empty; channels are still filtered.
    return SearchResults(
      videos = feed?.recent.orEmpty().filter { hit(it.title, it.description, it.channelName) },
      channels = channels.filter { hit(it.name, it.description, it.ownerName) },
      live = feed?.live.orEmpty().filter { hit(it.title, it.channelName, it.topic) },
    )
  }
}
