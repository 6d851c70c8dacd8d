package co.bridador.streams.data.repo

import co.bridador.streams.data.model.CardState

/**
 * Which rows the card context menu shows, and the text it shares.
 */
object CardMenuLogic {
    fun items(
        kind: String,
        state: CardState?,
        canSave: Boolean,
        canDownload: Boolean,
    ): List<CardItem> =
        buildList {
            val video = kind == "video"
            if (video && canSave) {
                add(CardItem.WATCH_LATER)
                add(CardItem.SAVE_TO_LIST)
            }
            // Videos, and live streams, can be upvoted once their state is known.
            if (state != null && (video || state.live)) add(CardItem.UPVOTE)
            add(CardItem.SHARE)
            if (video && canDownload) add(CardItem.DOWNLOAD)
            add(CardItem.CHANNEL)
            // A null or non-positive ownerId hides the streamer row.
            if ((state?.ownerId ?: 0) > 0) add(CardItem.STREAMER)
            if (state?.topicId != null) add(CardItem.TOPIC)
            // Subscribing needs a known state, unlike reporting, which also shows while state is
            // null.
            if (state != null && !state.own) add(CardItem.SUBSCRIBE)
            // You do not report yourself.
            if (state == null || !state.own) add(CardItem.REPORT)
        }

    /**
     * A null or blank url drops the link line and switches to the "Watching" wording.
     */
    fun shareText(
        title: String,
        url: String?,
    ): String = if (url.isNullOrBlank()) "Watching \"$title\" on Moonlit TV" else "\"$title\" on Moonlit TV\n$url"
}
