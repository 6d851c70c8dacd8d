package co.bridador.streams.ui.screens

import co.bridador.streams.data.model.WatchList

/// Content type of the item at an index.
class WatchLaterSheetContentType(private val contentType: (WatchList) -> Any?, private val items: List<WatchList>) : Function1<Int, Any?> {
    /**
     * Looks up items[index]. An out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
