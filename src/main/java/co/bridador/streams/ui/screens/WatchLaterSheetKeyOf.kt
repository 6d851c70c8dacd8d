package co.bridador.streams.ui.screens

import co.bridador.streams.data.model.WatchList

/// Key of the item at an index.
class WatchLaterSheetKeyOf(private val key: (WatchList) -> Any, private val items: List<WatchList>) : Function1<Int, Any?> {
    /**
     * Index must be within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
