/*
 * Holds the app's navigation routes in two forms: route patterns with {name} placeholders for
 * registering destinations, and builder functions that fill those placeholders with ids to produce
 * concrete routes. Each builder mirrors one pattern, so the literal path segments must stay
 * identical between the two. isShorts checks route patterns, not filled routes.
 */
package co.bridador.streams.ui.nav

object Dest {
    /**
     * Each {name} segment is an argument slot; the matching builder below substitutes the same
     * number of Int ids in the same order.
     */
    const val WATCH_VIDEO = "watch/video/{id}"
    const val WATCH_LIST = "watchlater/{id}"
    const val WATCH_PLAYLIST = "watch/playlist/{list}/{id}"
    const val WATCH_LIVE = "watch/live/{channelId}"
    const val CHANNEL = "channel/{id}"
    const val STREAMER = "streamer/{id}"
    const val PLAYLIST = "playlist/{id}"
    const val TOPIC = "topic/{id}"
    const val SHORTS = "shorts"
    const val SHORTS_AT = "shorts/at/{id}"
    const val CHANNEL_SHORTS = "shorts/channel/{channelId}/{id}"
    const val DOWNLOADS = "downloads"
    const val SEARCH = "search"
    const val SETTINGS = "settings"
    const val BLOCKED = "settings/blocked"
    const val LOGIN = "login"
    const val HOME = "home"
    const val TRENDING = "trending"
    const val SUBSCRIPTIONS = "subscriptions"
    const val UPCOMING = "upcoming"
    const val LIBRARY = "library"
    const val HISTORY = "history"
    const val POST = "post/{id}"
    const val NOTIFICATIONS = "notifications"
    const val STUDIO = "studio"
    const val UPLOAD = "upload"
    const val STUDIO_VIDEO = "studio/video/{id}"
    const val ANALYTICS = "analytics/{id}"
    const val ANALYTICS_VIDEO = "analytics/video/{id}"
    const val STUDIO_SCHEDULE = "studio/schedule/{channelId}"

    fun watchVideo(id: Int) = "watch/video/$id"
    fun watchList(id: Int) = "watchlater/$id"
    fun watchPlaylist(listId: Int, videoId: Int) = "watch/playlist/$listId/$videoId"
    fun watchLive(channelId: Int) = "watch/live/$channelId"
    fun channel(id: Int) = "channel/$id"
    fun streamer(id: Int) = "streamer/$id"
    fun playlist(id: Int) = "playlist/$id"
    fun topic(id: Int) = "topic/$id"
    fun shortsAt(id: Int) = "shorts/at/$id"
    /**
     * startId defaults to 0, so channelShorts(7) yields "shorts/channel/7/0".
     */
    fun channelShorts(channelId: Int, startId: Int = 0) =
        "shorts/channel/$channelId/$startId"
    fun studioVideo(id: Int) = "studio/video/$id"
    fun studioSchedule(channelId: Int) = "studio/schedule/$channelId"
    /**
     * With no argument this yields "analytics/0".
     */
    fun analytics(channelId: Int = 0) = "analytics/$channelId"
    fun analyticsVideo(videoId: Int) = "analytics/video/$videoId"
    fun post(id: Int) = "post/$id"

    /** True for any route inside the Shorts player. */
    fun isShorts(route: String?) =
        route == SHORTS || route == SHORTS_AT || route == CHANNEL_SHORTS
}
