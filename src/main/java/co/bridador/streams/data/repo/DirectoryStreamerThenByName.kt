/*
 * Sorts directory streamers by asking the wrapped comparator first and comparing lowercased names
 * only when it returns 0, so ties break alphabetically.
 */
package co.bridador.streams.data.repo

import co.bridador.streams.data.model.Streamer
import java.util.Locale

// Falls back to a case-insensitive name order when the previous comparator ties.
class DirectoryStreamerThenByName(private val previousComparator: Comparator<Any?>) :
    Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        var previousCompare = previousComparator.compare(a, b)
        if (previousCompare == 0) {
            // Reached only on a tie; lowercasing with Locale.ROOT makes "Abc" and "abc" compare
            // equal on any device locale. Both arguments must be Streamer, or the casts throw.
            previousCompare = compareValues(
                (a as Streamer).name
                    .lowercase(
                        Locale.ROOT
                    ),
                (b as Streamer).name
                    .lowercase(
                        Locale.ROOT
                    )
            )
        }
        return previousCompare
    }
}
