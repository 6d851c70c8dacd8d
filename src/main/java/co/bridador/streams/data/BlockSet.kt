package co.bridador.streams.data

import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.model.Comment
import co.bridador.streams.data.model.Video

/**
 * The blocked accounts the hard filters hide: user ids, and usernames matched ignoring case.
 */
data class BlockSet(
    val ids: Set<Int> = emptySet(),
    val names: Set<String> = emptySet(),
) {
    val isEmpty: Boolean get() = ids.isEmpty() && names.isEmpty()

    operator fun plus(other: BlockSet): BlockSet = BlockSet(ids + other.ids, names + other.names)

    /** True when the account with [id] or [name] is blocked; a null side matches nothing. */
    fun hides(id: Int?, name: String? = null): Boolean =
        (id != null && id in ids) || (name != null && names.any { it.equals(name, ignoreCase = true) })

    fun videos(list: List<Video>): List<Video> = if (isEmpty) list else list.filterNot { hides(it.ownerId) }

    fun channels(list: List<Channel>): List<Channel> =
        if (isEmpty) list else list.filterNot { hides(it.ownerId, it.ownerName) }

    fun comments(list: List<Comment>): List<Comment> =
        if (isEmpty) list else list.filterNot { hides(it.userId, it.userName) }

    companion object {
        val NONE = BlockSet()

        /** The block set of the locally stored blocks. */
        fun of(local: List<LocalBlock>): BlockSet =
            BlockSet(local.mapNotNull { it.userId }.toSet(), local.map { it.username }.toSet())
    }
}
