/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package co.bridador.streams.ui.screens

import co.bridador.streams.data.model.HistoryItem

private class ItemContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<HistoryItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside the list fails at the list lookup.
        return contentType(items[index])
    }
}
