/*
 * A key function that ignores its item and always returns null.
 */
package co.bridador.streams.ui.screens

private object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
