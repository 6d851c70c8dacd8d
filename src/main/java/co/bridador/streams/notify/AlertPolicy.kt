package co.bridador.streams.notify

import co.bridador.streams.data.model.NotificationItem

/**
 * Pure, Android-framework-free alert policy: how an opened notification's deep-link
 * resolves to an in-app target, how the seen watermark advances, and how a new item
 * is classed.
 */
object AlertPolicy {

    /**
     * The tail allows "/video/42", "/video/42/" or "/video/42?t=9" but rejects "/video/42abc". The
     * match is anchored at the path end.
     */
    private val VIDEO = Regex("/(?:play|video|videos)/(\\d+)(?:[/?#].*)?$")
    private val CHANNEL_ID = Regex("/channel/(\\d+)(?:[/?#].*)?$")
    private val POST = Regex("/post/(\\d+)(?:[/?#].*)?$")
    /**
     * The view key is a slug (letters, digits, _ and -). A further path segment after it prevents
     * a match.
     */
    private val VIEW_LOC = Regex("/view/([A-Za-z0-9_\\-]+)/?(?:[?#].*)?$")

    /**
     * Resolve a notification [link] to an in-app [AlertTarget]. Accepts an absolute
     * URL (origin stripped) or a bare path. Unknown, blank, or null links degrade to
     * [AlertTarget.Inbox] instead of throwing.
     */
    fun target(link: String?): AlertTarget {
        if (link.isNullOrBlank()) return AlertTarget.Inbox
        // Reduce an absolute URL to its path so the regexes below match either form.
        val path = link.trim().replace(Regex("^https?://[^/]+"), "")

        // Patterns are tried in order and the first hit wins. An id too large for Int fails
        // toIntOrNull and falls through to the next pattern.
        VIDEO.find(path)?.groupValues?.get(1)?.toIntOrNull()
            ?.let { return AlertTarget.Video(it) }
        CHANNEL_ID.find(path)?.groupValues?.get(1)?.toIntOrNull()
            ?.let { return AlertTarget.ChannelId(it) }
        POST.find(path)?.groupValues?.get(1)?.toIntOrNull()
            ?.let { return AlertTarget.Post(it) }
        VIEW_LOC.find(path)?.groupValues?.get(1)
            ?.let { return AlertTarget.ChannelLoc(it) }
        return AlertTarget.Inbox
    }

    /**
     * Items newer than the [mark] watermark, oldest → newest so the shade posts them
     * in order, plus the watermark to persist (advanced to the highest id seen).
     *
     * [mark] null is the first run: returns no items but seeds the watermark to the
     * current top, so the historical backlog is never replayed. Already-read items
     * and ids in [shown] are filtered out.
     */
    fun select(
        items: List<NotificationItem>,
        mark: Int?,
        shown: Set<Int> = emptySet(),
    ): Pair<List<NotificationItem>, Int> {
        val top = items.maxOfOrNull { it.id }
        // On the first run, ids 3, 7 and 5 post nothing and seed a watermark of 7. An empty list
        // seeds 0.
        if (mark == null) return emptyList<NotificationItem>() to (top ?: 0)
        val fresh = items
            .filter { it.id > mark && !it.read && it.id !in shown }
            .sortedBy { it.id }
        // The watermark never moves back. With no items, or a top below mark, mark is kept.
        return fresh to maxOf(mark, top ?: mark)
    }

    /**
     * Class an item for channel routing (see [AlertCategory] / [AlertNotifier.channelFor]):
     * a `/view/` deep-link is a live stream; "posted a new video/clip" is an
     * upload; comment/reply/mention copy is a comment; anything else is generic activity.
     */
    fun category(message: String?, link: String?): AlertCategory {
        // Lowercasing makes the copy checks below case-insensitive.
        val msg = (message ?: "").lowercase()
        val lnk = link ?: ""
        return when {
            // Only a bare path starting with /view/ counts. The link is not reduced from an
            // absolute URL here, unlike in target.
            lnk.startsWith("/view/") -> AlertCategory.LIVE
            msg.contains("posted a new video") || msg.contains("posted a new clip") -> AlertCategory.UPLOADS
            msg.contains("commented") || msg.contains("replied") || msg.contains("mentioned") -> AlertCategory.COMMENTS
            else -> AlertCategory.ACTIVITY
        }
    }

    /**
     * Short notification title from the item message: live before video/clip, and
     * the generic brand for anything else.
     */
    fun title(message: String): String = when {
        // The first match wins, so a message naming both a live stream and a new video gets "Live
        // now".
        message.contains("live stream", ignoreCase = true) -> "Live now"
        message.contains("new video", ignoreCase = true) -> "New video"
        message.contains("new clip", ignoreCase = true) -> "New clip"
        message.contains("commented", ignoreCase = true) -> "New comment"
        message.contains("subscribed", ignoreCase = true) -> "New subscriber"
        else -> "Sleepless Streams"
    }
}
