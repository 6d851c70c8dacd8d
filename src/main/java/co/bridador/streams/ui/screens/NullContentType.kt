/*
 * A content-type function that ignores its argument and always returns null.
 */
package co.bridador.streams.ui.screens

private class NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
