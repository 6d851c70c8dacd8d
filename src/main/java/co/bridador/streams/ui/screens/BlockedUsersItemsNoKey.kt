package co.bridador.streams.ui.screens

/**
 * Returns null for every item, so no item gets a key.
 */
internal object BlockedUsersItemsNoKey: (Any?) -> Any? {
    override fun invoke(p0: Any?): Any? = null
}
