package co.bridador.streams.ui.screens

/// Default content type of a list item: none.
object WatchLaterSheetNullKey : Function1<Any?, Nothing?> {
    /**
     * Ignores the item and always returns null for every row.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
