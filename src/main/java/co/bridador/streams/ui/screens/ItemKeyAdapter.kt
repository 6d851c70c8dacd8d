/*
 * Maps an index to the non-null key of items[index]; bad indexes throw.
 */
package co.bridador.streams.ui.screens

private class ItemKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
