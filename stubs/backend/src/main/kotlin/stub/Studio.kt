// Stand-in for the app's backend (local runs and tests only): creator routes — my channels, studio,
// end screens, premieres, scheduled streams, community posts and analytics from the server's own log.
package stub

import io.ktor.server.routing.Route
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Creator routes apply each request to the shared Db objects and answer with maps built by
 * studioJ, rowsJ, editorJ, eventJ or postJ. Ownership is checked first, through Db.owned,
 * Db.myVideo or myEvent. Fields are then validated one at a time, and fail ends the request.
 * Analytics are computed on each request from Db's view, like, subscription and session logs, over
 * a window of 1 to 365 UTC days that ends today.
 */
fun Ctx.studioJ(v: Video): Map<String, Any?> {
    val ev = Db.events.values.lastOrNull { it.videoId == v.id && !it.cancelled && Db.state(it) == "upcoming" }
    val ex = v.extras
    return mapOf(
        "id" to v.id, "channelID" to v.channelId, "title" to v.title, "description" to v.description,
        "thumbnail" to "$api/videos/${v.id}/thumb", "thumbnailVersion" to v.thumbVersion, "views" to v.views, "length" to v.length,
        "uploadDate" to v.at, "topicId" to v.topicId, "allowComments" to v.allowComments, "aiDisclosure" to v.ai,
        "published" to v.published, "processing" to false,
        "state" to when { ev != null -> "scheduled"; v.published -> "published"; else -> "draft" },
        "premiere" to ev?.let { mapOf("eventId" to it.id, "startAt" to it.startAt, "status" to "scheduled", "startsInSeconds" to java.time.Duration.between(Instant.now(), it.startAt).seconds) },
        "isShort" to Db.isShort(v),
        "media" to mapOf("hls" to v.hls, "captions" to if (ex?.captions.isNullOrEmpty()) "skipped" else "done", "captionLangs" to ex?.captions?.map { it.lang }.orEmpty()),
        "endScreenCount" to v.endScreen.size, "tags" to v.tags,
        "shorts" to mapOf("known" to true, "isShort" to Db.isShort(v), "auto" to Db.autoShort(v), "override" to v.showAsShort, "eligible" to (v.length <= 180), "maxSeconds" to 180),
        "endScreen" to rowsJ(v),
    )
}

fun Ctx.rowsJ(v: Video) = v.endScreen.map { r ->
    val tv = if (r.kind == "video") Db.videos[r.targetId]?.takeIf { !it.deleted } else null
    val pl = if (r.kind == "playlist") Db.playlists[r.targetId] else null
    mapOf("id" to r.id, "kind" to r.kind, "targetId" to r.targetId, "offset" to r.offset, "position" to r.position,
        "ok" to when (r.kind) { "video" -> tv != null; "playlist" -> pl != null; else -> true },
        "label" to when (r.kind) { "video" -> tv?.title ?: "Video removed"; "playlist" -> pl?.title ?: "Playlist removed"; "subscribe" -> "Subscribe"; else -> "Best for viewer" },
        "image" to (tv?.let { thumbUrl(it) } ?: pl?.let { playlistVideos(it).firstOrNull() }?.let { thumbUrl(it) }))
}

fun Ctx.editorJ(v: Video) = mapOf(
    "elements" to rowsJ(v),
    "options" to mapOf(
        "videos" to Db.videos.values.filter { it.channelId == v.channelId && it.id != v.id && !it.deleted }.map { mapOf("id" to it.id, "title" to it.title, "length" to it.length) },
        "playlists" to Db.playlists.values.filter { it.channel == v.channelId }.map { mapOf("id" to it.id, "title" to it.title, "count" to playlistVideos(it).size) }),
    "limits" to ES_LIMITS, "length" to v.length,
)

val ES_LIMITS = mapOf("maxElements" to 4, "minOffset" to 5.0, "maxOffset" to 20.0, "defaultOffset" to 20.0, "minVideoSeconds" to 25.0,
    "kinds" to listOf("video", "playlist", "subscribe", "best"))

/** The same checks as the client's StudioLogic.endScreenProblem. */
fun endScreenProblem(rows: List<Triple<String, Int?, Double>>, length: Double, videoId: Int): String? {
    if (rows.size > 4) return "An end screen can have up to 4 elements."
    if (rows.isNotEmpty() && length > 0 && length < 25.0) return "End screens need a video of at least 25 seconds."
    val seen = mutableSetOf<String>()
    for ((kind, target, offset) in rows) {
        val targeted = kind == "video" || kind == "playlist"
        if (kind !in setOf("video", "playlist", "subscribe", "best")) return "Unknown element type."
        if (offset < 5.0 || offset > 20.0) return "Elements show for the last 5 to 20 seconds."
        if (targeted && target == null) return if (kind == "video") "Pick a video for each video element." else "Pick a playlist for each playlist element."
        if (kind == "video" && target == videoId) return "An end screen can't point to the video it is on."
        if (!seen.add(if (targeted) "$kind:$target" else kind)) return if (targeted) "Each element must be different." else "Only one ${if (kind == "best") "best for viewer" else kind} element."
    }
    return null
}

fun parseTags(raw: List<String>): List<String> {
    val out = mutableListOf<String>()
    for (r in raw.flatMap { it.split(',') }) {
        val t = r.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        if (t.isNotEmpty() && out.none { it.equals(t, true) }) out += t
    }
    return out
}

fun Ctx.startAt(text: String?): Instant {
    val t = runCatching { Instant.parse(text) }.getOrNull() ?: fail(400, "invalid_time", "That start time isn't valid.")
    if (t.isBefore(Instant.now().minusSeconds(60))) fail(400, "in_past", "Pick a time in the future.")
    if (t.isAfter(Instant.now().plusSeconds(366L * 86400))) fail(400, "too_far", "Pick a time within 366 days.")
    return t
}

fun Route.creatorRoutes() {
    GET("my/channels") { Db.channels.values.filter { it.ownerId == user.id }.map { channelJ(it) } }
    PATCH("my/channels/{id}") {
        val c = Db.owned(user, id())
        s("channelName")?.trim()?.let { if (it.isEmpty() || it.length > 80) fail(400, "invalid_name", "Channel names need 1–80 characters."); c.name = it }
        s("description")?.let { c.description = it.trim().take(5000) }
        for (k in listOf("steamURL", "patreonURL", "discordURL", "youtubeURL", "xURL", "websiteURL")) s(k)?.trim()?.let {
            if (it.isNotEmpty() && !Regex("^https?://\\S+$").matches(it)) fail(400, "invalid_url", "Links must start with http:// or https://.")
            if (it.isEmpty()) c.links.remove(k) else c.links[k] = it
        }
        s("topic")?.trim()?.let { t -> c.topicId = if (t.isEmpty()) null else (Db.topics.values.firstOrNull { it.name.equals(t, true) || it.id.toString() == t } ?: fail(400, "invalid_topic", "Unknown topic.")).id }
        OK
    }
    GET("my/studio") {
        val mine = Db.channels.values.filter { it.ownerId == user.id }
        mapOf(
            "channels" to mine.map { c ->
                val vs = Db.videos.values.filter { it.channelId == c.id && !it.deleted }
                mapOf("id" to c.id, "channelName" to c.name, "imageLocation" to img(c.image), "isLive" to Db.isLive(c), "subscriberCount" to Db.subscribers(c.id),
                    "videoCount" to vs.size, "draftCount" to vs.count { !it.published }, "processingCount" to 0)
            },
            "topics" to Db.topics.values.map { mapOf("id" to it.id, "name" to it.name) },
            "limits" to mapOf("titleMax" to 255, "descriptionMax" to 4096, "tagsMax" to 30, "tagMax" to 40, "thumbnailMaxBytes" to THUMB_MAX),
            "endScreen" to ES_LIMITS,
        )
    }
    GET("my/channels/{id}/videos") {
        val c = Db.owned(user, id()); val f = q("filter") ?: "all"
        val vs = Db.videos.values.filter { it.channelId == c.id && !it.deleted }.sortedByDescending { it.at }.map { studioJ(it) }
            .filter { f == "all" || it["state"] == mapOf("drafts" to "draft").getOrDefault(f, f) }
        mapOf("videos" to vs, "filter" to f)
    }
    GET("my/videos/{id}") { studioJ(Db.myVideo(user, id())) }
    PATCH("my/videos/{id}") {
        val v = Db.myVideo(user, id())
        s("title")?.trim()?.let { if (it.isEmpty() || it.length > 255) fail(400, "invalid_title", "Titles need 1–255 characters."); v.title = it }
        s("description")?.let { if (it.length > 4096) fail(400, "invalid_description", "Descriptions can be up to 4096 characters."); v.description = it }
        i("topicId")?.let { if (it !in Db.topics) fail(400, "invalid_topic", "Unknown topic."); v.topicId = it }
        list("tags")?.let { l ->
            val tags = parseTags(l.mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.content })
            if (tags.size > 30) fail(400, "invalid_tags", "Up to 30 tags.")
            if (tags.any { it.length > 40 }) fail(400, "invalid_tags", "Tags can be up to 40 characters.")
            v.tags = tags
        }
        b("allowComments")?.let { v.allowComments = it }
        s("aiDisclosure")?.let { if (it !in setOf("none", "generated", "edited")) fail(400, "invalid", "Unknown AI disclosure."); v.ai = it }
        if (has("showAsShort")) v.showAsShort = b("showAsShort")
        b("published")?.let { if (it) { Db.events.values.filter { e -> e.videoId == v.id && Db.state(e) == "upcoming" }.forEach { e -> e.cancelled = true }; Db.publish(v) } else v.published = false }
        studioJ(v)
    }
    DELETE("my/videos/{id}") {
        val v = Db.myVideo(user, id())
        v.deleted = true; v.published = false
        Db.lists.values.forEach { it.videos.remove(v.id) }
        Db.events.values.filter { it.videoId == v.id }.forEach { it.cancelled = true }
        mapOf("success" to true, "queued" to false)
    }
    PUT("my/videos/{id}/premiere") {
        val v = Db.myVideo(user, id())
        if (v.published) fail(409, "already_published", "That video is already public.")
        val t = startAt(s("startAt"))
        val ev = Db.events.values.firstOrNull { it.videoId == v.id && !it.cancelled && Db.state(it) == "upcoming" }
        if (ev != null) ev.startAt = t else Event(Db.nextId(), "premiere", v.channelId, v.title, v.description, t, v.id).also { Db.events[it.id] = it }
        studioJ(v)
    }
    DELETE("my/videos/{id}/premiere") {
        val v = Db.myVideo(user, id())
        Db.events.values.filter { it.videoId == v.id && Db.state(it) == "upcoming" }.forEach { it.cancelled = true }
        studioJ(v)
    }
    GET("my/videos/{id}/endscreen") { editorJ(Db.myVideo(user, id())) }
    PUT("my/videos/{id}/endscreen") {
        val v = Db.myVideo(user, id())
        val rows = (list("elements") ?: fail(400, "invalid", "elements is missing.")).map {
            val o = it as? kotlinx.serialization.json.JsonObject ?: fail(400, "invalid", "Bad element.")
            fun f(k: String) = (o[k] as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { p -> p !is kotlinx.serialization.json.JsonNull }
            Triple(f("kind")?.content ?: "", f("targetId")?.content?.toIntOrNull(), f("offset")?.content?.toDoubleOrNull() ?: 20.0)
        }
        endScreenProblem(rows, v.length, v.id)?.let { fail(400, "invalid_endscreen", it) }
        for ((kind, target, _) in rows) {
            if (kind == "video" && Db.videos[target]?.takeIf { !it.deleted && it.channelId == v.channelId } == null) fail(400, "invalid_target", "That video can't be used.")
            if (kind == "playlist" && Db.playlists[target]?.takeIf { it.channel == v.channelId } == null) fail(400, "invalid_target", "That playlist can't be used.")
        }
        v.endScreen = rows.mapIndexed { i, (k, t, o) -> EsRow(Db.nextId(), k, t, o, i) }
        editorJ(v)
    }
    POST("my/videos/{id}/thumbnail/frame") {
        val v = Db.myVideo(user, id())
        val t = d("t")?.coerceIn(0.0, maxOf(0.0, v.length - 0.05)) ?: fail(400, "invalid", "t is missing.")
        val f = Media.run("images/thumb-${v.id}-${v.thumbVersion + 1}.jpg")
        if (!Media.frame(v.file, t, f)) fail(500, "frame_failed", "Couldn't grab that frame.")
        v.thumb = f; v.thumbVersion++
        mapOf("success" to true, "queued" to false)
    }
    GET("my/channels/{id}/scheduled") {
        val c = Db.owned(user, id())
        mapOf("events" to upcoming { it.channelId == c.id && it.kind == "stream" }, "maxAheadDays" to 366, "titleMax" to 140)
    }
    POST("my/channels/{id}/scheduled") {
        val c = Db.owned(user, id())
        val title = s("title")?.trim().orEmpty().also { if (it.isEmpty() || it.length > 140) fail(400, "invalid_title", "Titles need 1–140 characters.") }
        eventJ(Event(Db.nextId(), "stream", c.id, title, s("description")?.trim().orEmpty(), startAt(s("startAt")), null).also { Db.events[it.id] = it })
    }
    PATCH("my/scheduled/{id}") {
        val e = myEvent()
        s("title")?.trim()?.let { if (it.isEmpty() || it.length > 140) fail(400, "invalid_title", "Titles need 1–140 characters."); e.title = it }
        s("startAt")?.let { e.startAt = startAt(it); e.started = false }
        s("description")?.let { e.description = it.trim() }
        eventJ(e)
    }
    DELETE("my/scheduled/{id}") { myEvent().cancelled = true; OK }

    // ---- community posts ----
    GET("channels/{id}/posts") {
        val c = Db.channel(id()); val pageNo = qi("page", 1).coerceAtLeast(1); val limit = qi("limit", 10).coerceIn(1, 50)
        val all = Db.posts.values.filter { it.channelId == c.id }.sortedByDescending { it.id }
        val (a, z) = page(all.size, (pageNo - 1) * limit, limit)
        mapOf("posts" to all.subList(a, z).map { postJ(it) }, "page" to pageNo, "nextPage" to (pageNo + 1).takeIf { z < all.size },
            "canPost" to (me?.id == c.ownerId))
    }
    GET("posts/subscriptions") {
        val mine = Db.subs.filter { it.first == user.id }.map { it.second }.toSet()
        Db.posts.values.filter { it.channelId in mine }.sortedByDescending { it.id }.take(qi("limit", 10).coerceIn(1, 50)).map { postJ(it) }
    }
    GET("posts/{id}") { postJ(post()) }
    POST("channels/{id}/posts") {
        val c = Db.owned(user, id()); Db.needTerms(user)
        val text = postText()
        val opts = list("pollOptions")?.mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.content?.trim() }.orEmpty()
        if (opts.isNotEmpty() && (opts.size !in 2..5 || opts.any { it.isEmpty() || it.length > 80 } || opts.map { it.lowercase() }.toSet().size != opts.size))
            fail(400, "invalid_poll", "Polls need 2–5 different options of up to 80 characters.")
        val vid = i("videoId")?.let { Db.video(it, me).id }
        val p = Post(Db.nextId(), c.id, user.id, text, opts.takeIf { it.isNotEmpty() }?.mapIndexed { i, l -> Opt(i + 1, l) }, vid, Instant.now())
        Db.posts[p.id] = p
        Db.notifySubscribers(c, "${c.name} shared a new post: ${text.take(60)}", "/post/${p.id}")
        postJ(p)
    }
    PATCH("posts/{id}") {
        val p = post(); if (p.authorId != user.id) fail(403, "not_owner", "You can only edit your own posts.")
        p.text = postText(); p.editedAt = Instant.now(); postJ(p)
    }
    DELETE("posts/{id}") {
        val p = post(); if (p.authorId != user.id && Db.channels[p.channelId]?.ownerId != user.id) fail(403, "not_owner", "You can't delete that post.")
        Db.posts.remove(p.id); Db.pcomments.removeIf { it.postId == p.id }; OK
    }
    POST("posts/{id}/like") { val p = post(); p.likes += user.id; mapOf("liked" to true, "likeCount" to p.likes.size) }
    DELETE("posts/{id}/like") { val p = post(); p.likes -= user.id; mapOf("liked" to false, "likeCount" to p.likes.size) }
    POST("posts/{id}/vote") {
        val p = post(); val u = user
        val opts = p.options ?: fail(400, "no_poll", "That post has no poll.")
        val o = i("optionId")?.takeIf { id -> opts.any { it.id == id } } ?: fail(400, "invalid_option", "Pick one of the options.")
        if (u.id in p.votes) fail(409, "already_voted", "You've already voted.")
        p.votes[u.id] = o
        mapOf("poll" to pollJ(p))
    }
    GET("posts/{id}/comments") { val p = post(); Db.pcomments.filter { it.postId == p.id }.sortedByDescending { it.id }.map { pcommentJ(it) } }
    POST("posts/{id}/comments") {
        val p = post(); val u = user
        val text = s("comment")?.trim().orEmpty()
        if (text.isEmpty() || text.length > 2000) fail(400, "invalid", "Comments need 1–2000 characters.")
        Db.needTerms(u)
        val owner = Db.channels[p.channelId]!!.ownerId
        if (Db.blocked(owner, u.id)) fail(403, "blocked", "You can't comment here.")
        if (Db.rejects(text)) fail(400, "filtered", "That comment breaks the Community Guidelines.")
        val x = PComment(Db.nextId(), p.id, u.id, text, Instant.now()).also { Db.pcomments += it }
        Db.notify(p.authorId, "${u.username} commented on your post", "/post/${p.id}", u.id)
        pcommentJ(x)
    }
    DELETE("posts/comments/{id}") {
        val x = Db.pcomments.firstOrNull { it.id == id() } ?: fail(404, "not_found", "That comment isn't here.")
        val p = Db.posts[x.postId]
        if (user.id != x.userId && user.id != p?.authorId && user.id != p?.let { Db.channels[it.channelId]?.ownerId }) fail(403, "not_owner", "You can't delete that comment.")
        Db.pcomments.remove(x); OK
    }

    // ---- analytics ----
    GET("my/channels/{id}/analytics") { val c = Db.owned(user, id()); analytics(c, null, qi("days", 28)) }
    GET("my/videos/{id}/analytics") { val v = Db.myVideo(user, id()); analytics(Db.channels[v.channelId]!!, v, qi("days", 28)) }
}

fun Ctx.myEvent(): Event = Db.events[id()]?.takeIf { !it.cancelled }?.also { Db.owned(user, it.channelId) } ?: fail(404, "not_found", "That event isn't scheduled.")
fun Ctx.post(): Post = Db.posts[id()] ?: fail(404, "not_found", "That post isn't here.")
fun Ctx.postText(): String = s("text")?.trim().orEmpty().also { if (it.isEmpty() || it.length > 3000) fail(400, "invalid", "Posts need 1–3000 characters.") }

const val THUMB_MAX = 8L * 1024 * 1024
val SOURCE_LABELS = mapOf("home" to "Home", "foryou" to "For you", "trending" to "Trending", "subscriptions" to "Subscriptions", "search" to "Search",
    "channel" to "Channel page", "playlist" to "Playlists", "shorts" to "Shorts", "related" to "Suggested videos", "library" to "Library",
    "browse" to "Browse", "notification" to "Notifications", "internal" to "Other app pages", "external" to "External", "embed" to "Embeds", "direct" to "Direct or unknown")

fun Ctx.analytics(c: Channel, only: Video?, daysIn: Int): Map<String, Any?> {
    val days = daysIn.coerceIn(1, 365)
    val today = LocalDate.now(ZoneOffset.UTC); val from = today.minusDays(days - 1L)
    fun day(i: Instant) = i.atZone(ZoneOffset.UTC).toLocalDate()
    fun inWin(i: Instant) = !day(i).isBefore(from)
    val mine = { e: ViewEv -> e.channelId == c.id && (only == null || e.videoId == only.id) }
    val all = Db.views.filter(mine); val win = all.filter { inWin(it.at) }
    val likes = Db.likeLog.filter { it.channelId == c.id && (only == null || it.videoId == only.id) && inWin(it.at) }
    val subs = Db.subLog.filter { it.channelId == c.id && only == null && inWin(it.at) }
    val chVideos = Db.videos.values.filter { it.channelId == c.id && !it.deleted && (only == null || it.id == only.id) }
    val comments = Db.comments.filter { cm -> chVideos.any { it.id == cm.videoId } && inWin(cm.at) }
    val sessions = Db.sessions.filter { it.channelId == c.id && only == null && (it.end == null || inWin(it.end!!)) }
    fun pctViewed(evs: List<ViewEv>) = evs.mapNotNull { e -> Db.videos[e.videoId]?.length?.takeIf { it > 0 }?.let { minOf(1.0, e.watch / it) * 100 } }.takeIf { it.isNotEmpty() }?.average()
    val sessionsWatched = win.count { it.watch > 0 }
    val totals = mapOf(
        "views" to win.count { !it.live }, "liveViews" to win.count { it.live }, "allTimeViews" to all.count { !it.live },
        "watchSeconds" to win.sumOf { it.watch }, "avgViewSeconds" to if (sessionsWatched > 0) win.sumOf { it.watch } / sessionsWatched else null,
        "avgPercentViewed" to pctViewed(win.filter { it.watch > 0 }), "watchSessions" to sessionsWatched,
        "likes" to chVideos.sumOf { Db.videoLikes[it.id]?.size ?: 0 }, "likesGained" to likes.count { it.delta > 0 }, "likesRemoved" to likes.count { it.delta < 0 },
        "comments" to comments.size, "subscribers" to Db.subscribers(c.id), "subsGained" to subs.count { it.delta > 0 }, "subsLost" to subs.count { it.delta < 0 },
        "videos" to chVideos.size, "liveStreams" to sessions.size, "peakLiveViewers" to sessions.maxOfOrNull { it.peak },
    )
    val series = (0 until days).map { from.plusDays(it.toLong()) }.map { d ->
        val vs = win.filter { day(it.at) == d }; val ss = subs.filter { day(it.at) == d }
        mapOf("date" to d.toString(), "views" to vs.count { !it.live }, "liveViews" to vs.count { it.live }, "watchSeconds" to vs.sumOf { it.watch },
            "subsGained" to ss.count { it.delta > 0 }, "subsLost" to ss.count { it.delta < 0 })
    }
    fun videoA(v: Video): Map<String, Any?> {
        val vw = win.filter { it.videoId == v.id }
        return mapOf("id" to v.id, "title" to v.title, "thumbnail" to thumbUrl(v), "length" to v.length, "published" to v.published, "uploadDate" to v.at,
            "allTimeViews" to v.views, "views" to vw.size, "watchSeconds" to vw.sumOf { it.watch }, "avgPercentViewed" to pctViewed(vw.filter { it.watch > 0 }),
            "likes" to (Db.videoLikes[v.id]?.size ?: 0), "comments" to Db.comments.count { it.videoId == v.id }, "channelId" to v.channelId)
    }
    val sources = win.groupingBy { it.src }.eachCount().entries.sortedByDescending { it.value }
        .map { (k, n) -> mapOf("source" to k, "label" to (SOURCE_LABELS[k] ?: k), "views" to n, "pct" to n * 100.0 / win.size) }
    val common = mapOf("days" to days, "from" to from.toString(), "to" to today.toString(), "totals" to totals, "series" to series,
        "sources" to sources, "externalDomains" to emptyList<Any>(), "platforms" to win.groupingBy { it.platform }.eachCount(), "notes" to emptyMap<String, String>())
    if (only != null) {
        val viewers = Db.maxPos.filterKeys { it.second == only.id }.values
        val retention = if (only.length <= 0 || viewers.isEmpty()) emptyList() else (0..20).map { k ->
            val at = only.length * k / 20
            mapOf("at" to at, "pct" to viewers.count { it >= at - 0.5 || it >= only.length - 1 } * 100.0 / viewers.size)
        }
        return mapOf("video" to videoA(only)) + common + mapOf("retention" to retention, "retentionViewers" to viewers.size, "retentionMinViewers" to 3)
    }
    return mapOf("channel" to mapOf("id" to c.id, "name" to c.name)) + common + mapOf(
        "topVideos" to chVideos.sortedByDescending { v -> win.count { it.videoId == v.id } }.take(10).map { videoA(it) },
        "liveStreams" to sessions.map { s ->
            mapOf("id" to s.id, "title" to s.title, "start" to s.start, "end" to s.end, "durationSeconds" to s.end?.let { (it.epochSecond - s.start.epochSecond).toInt() },
                "live" to (s.end == null), "peakViewers" to s.peak)
        },
    )
}
