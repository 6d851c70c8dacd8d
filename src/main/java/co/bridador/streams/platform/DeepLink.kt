package co.bridador.streams.platform

import io.ktor.http.decodeURLQueryComponent

/**
 * A link's shape after parsing — just `(scheme, host, query-params)`, with the query keys and
 * values URL-decoded.
 */
internal data class DeepLink(
  val scheme: String,
  val host: String,
  val query: Map<String, String>,
) {
  companion object {
    /** Parse `scheme://host[/path][?k=v&…]`, or null when [text] is not a link shape at all.
     *  Whether the scheme is registered is not this function's question. */
    fun parse(text: String): DeepLink? {
      // Groups are 1 scheme, 2 host (may be empty), 3 query without the fragment; the path is
      // matched but dropped.
      val match = Regex("""^([A-Za-z][A-Za-z0-9+.\-]*)://([^/?#]*)[^?#]*(?:\?([^#]*))?""")
        .find(text.trim()) ?: return null
      // With no query the group is "", so the map is empty. A repeated key keeps its last value.
      val query = match.groupValues[3]
        .split('&')
        .filter { it.isNotEmpty() }
        .associate { pair ->
          val eq = pair.indexOf('=')
          if (eq < 0) decode(pair) to ""
          else decode(pair.substring(0, eq)) to decode(pair.substring(eq + 1))
        }
      return DeepLink(match.groupValues[1], match.groupValues[2], query)
    }

    /** Ktor's `decodeURLQueryComponent` (plus-as-space); falls back to the raw text when
     *  decoding fails. */
    private fun decode(value: String): String =
      runCatching { value.decodeURLQueryComponent(plusIsSpace = true) }.getOrElse { value }
  }
}
