package co.bridador.streams.data.repo

import co.bridador.streams.data.model.PublicVideo

// Newest video date first; a missing date sorts as the empty string.
class DirectoryVideoDateComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Reversed arguments sort newest first by plain string order, so videoDate must sort
        // lexically. A null date ("") sorts last.
        return compareValues(
            (b as PublicVideo).videoDate
                ?: "",
            (a as PublicVideo).videoDate
                ?: ""
        )
    }
}
