package co.bridador.streams.data.repo

import co.bridador.streams.data.BlockSet
import co.bridador.streams.data.api.SleeplessApi
import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.model.Comment
import co.bridador.streams.data.model.CommentRequest
import co.bridador.streams.data.model.Feed
import co.bridador.streams.data.model.SimpleResult
import co.bridador.streams.data.model.Video

class SleeplessRepository(
    private val api: SleeplessApi
) {

    /** The recent feed, with blocked items removed. */
    suspend fun feed(): Feed {
        val feed = api.feed()
        val blocks = blocks()
        // Only videos is replaced, taken from feed.recent after filtering; other fields stay as
        // fetched.
        return feed.copy(
            videos = blocks.videos(feed.recent)
        )
    }
    /**
     * Subscription feed, filtered the same way as feed().
     */
    suspend fun subscriptions(): Feed {
        val feed = api.subscriptions()
        val blocks = blocks()
        return feed.copy(videos = blocks.videos(feed.recent))
    }

    /** Channel directory, with blocked channels removed. */
    suspend fun channels(query: String? = null): List<Channel> = blocks().channels(api.channels(query))

    /**
     * These lookups skip block filtering, unlike the list calls around them.
     */
    suspend fun channel(id: Int): Channel = api.channel(id)

    suspend fun channelVideos(id: Int): List<Video> = api.channelVideos(id)

    /**
     * The flag picks the endpoint; the api result is returned unchanged.
     */
    suspend fun setSubscribed(id: Int, subscribed: Boolean): SimpleResult =
        if (subscribed) api.subscribe(id) else api.unsubscribe(id)

    suspend fun video(id: Int): Video = api.video(id)

    /** Related videos, blocked items removed. */
    suspend fun related(id: Int): List<Video> = blocks().videos(api.related(id))

    /** Comments, blocked items removed. */
    suspend fun comments(id: Int): List<Comment> = blocks().comments(api.comments(id))

    suspend fun addComment(id: Int, text: String): Comment = api.addComment(id, CommentRequest(text))

}
