/*
 * Maps an index to the content type of items[index]; an out-of-range index throws.
 */
package co.bridador.streams.ui.screens

private class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
