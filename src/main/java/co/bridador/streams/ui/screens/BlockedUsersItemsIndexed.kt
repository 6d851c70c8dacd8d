package co.bridador.streams.ui.screens

import co.bridador.streams.data.model.BlockedUser

internal class BlockedUsersItemsIndexed(
    private val key: (BlockedUser) -> Any,
    private val items: List<BlockedUser>
): (Int) -> Any {
    /**
     * Maps a list index to that item's key; index must be within items.
     */
    override fun invoke(index: Int): Any = this.key(this.items[index])
}
