// Stand-in for the app's backend (local runs and tests only): the viewer's routes under
// /api/mobile/v1 — account, catalogue, engagement, library, moderation, upcoming, chat, shorts.
package stub

import io.ktor.server.routing.Route
import java.io.File
import java.time.Instant

fun page(total: Int, offset: Int, limit: Int): Pair<Int, Int> { val a = offset.coerceIn(0, total); return a to minOf(total, a + limit.coerceIn(1, 100)) }

fun Route.viewerRoutes() {
    // ---- account ----
    POST("auth/login") {
        val login = s("email")?.trim().orEmpty()
        val u = Db.users.values.firstOrNull { it.email.equals(login, true) || it.username.equals(login, true) }
            ?.takeIf { it.password == s("password") } ?: fail(401, "invalid_credentials", "That email and password don't match.")
        mapOf("token" to Db.token(u), "user" to userJ(u))
    }
    POST("auth/logout") {
        call.request.headers["Authorization"]?.substringAfter(' ')?.trim()?.let { Db.tokens.remove(it) }
        OK
    }
    GET("me") { userJ(user) }
    PUT("me/over18") { user.over18 = b("over18") ?: fail(400, "invalid", "over18 is missing."); OK + ("over18" to user.over18) }
    POST("auth/qr/approve") {
        val q = Db.qrs[s("code")] ?: fail(404, "not_found", "That code isn't valid.")
        if (q.used || Instant.now() > q.expires) fail(410, "expired", "That code has expired.")
        q.userId = user.id
        OK
    }
    POST("auth/qr/login") {
        val q = Db.qrs[s("code")] ?: fail(404, "not_found", "That code isn't valid.")
        if (q.used || Instant.now() > q.expires) fail(410, "expired", "That code has expired.")
        val u = Db.users[q.userId ?: fail(409, "not_approved", "That code hasn't been approved yet.")]!!
        q.used = true
        mapOf("token" to Db.token(u), "user" to userJ(u))
    }
    GET("terms") { termsJ(user) }
    POST("terms/accept") {
        if (s("version") != Db.seed.termsVersion) fail(409, "stale_version", "The terms have changed; please read them again.")
        user.termsVersion = Db.seed.termsVersion; user.termsAt = Instant.now()
        termsJ(user)
    }
    GET("community") {
        val c = Db.seed.community
        mapOf("termsVersion" to Db.seed.termsVersion, "guidelinesUrl" to abs(c.guidelinesUrl), "contactUrl" to abs(c.contactUrl),
            "contactEmail" to c.contactEmail, "contactFormUrl" to abs(c.contactFormUrl), "deleteAccountUrl" to abs(c.deleteAccountUrl),
            "privacyUrl" to abs(c.privacyUrl), "termsUrl" to abs(c.termsUrl), "responseHours" to c.responseHours,
            "reasons" to c.reasons.map { mapOf("id" to it.id, "label" to it.label) })
    }
    GET("app/latest") {
        val r = Db.seed.release ?: fail(404, "not_found", "No release.")
        val f = Db.releaseFile()
        mapOf("versionName" to r.versionName, "versionCode" to r.versionCode, "notes" to r.notes,
            "url" to r.file?.let { "$base/app/${File(it).name}" }, "size" to f?.length())
    }
    POST("push/register") {
        val t = s("token")?.takeIf { it.isNotBlank() } ?: fail(400, "invalid", "token is missing.")
        Db.push.removeIf { it.second == t }; Db.push += user.id to t; OK
    }
    // The app unregisters after its session is cleared (sign-out), so the device token alone
    // identifies what to remove.
    POST("push/unregister") { val t = s("token"); Db.push.removeIf { it.second == t && (me == null || it.first == me.id) }; OK }
    GET("notifications") {
        Db.notifs.filter { it.userId == user.id }.sortedByDescending { it.id }.take(100)
            .map { mapOf("id" to it.id, "message" to it.message, "link" to it.link, "timestamp" to it.at, "read" to it.read) }
    }

    // ---- catalogue ----
    GET("feed") { mapOf("live" to liveNow(), "recent" to recent(null)) }
    GET("feed/subscriptions") {
        val mine = Db.subs.filter { it.first == user.id }.map { it.second }.toSet()
        mapOf("live" to liveNow().filter { it["channelID"] in mine }, "recent" to recent(mine))
    }
    GET("channels") {
        val term = q("q")?.trim()?.lowercase()
        Db.channels.values.filter { c -> term.isNullOrEmpty() || listOfNotNull(c.name, c.description, c.loc, Db.users[c.ownerId]?.username).any { it.lowercase().contains(term) } }
            .map { channelJ(it) }
    }
    GET("channels/{id}") { channelJ(Db.channel(id())) }
    GET("channels/{id}/videos") { Db.public().filter { it.channelId == Db.channel(id()).id }.sortedByDescending { it.at }.map { videoJ(it) } }
    POST("channels/{id}/subscribe") { subscribe(Db.channel(id()), true); OK + ("subscribed" to true) }
    DELETE("channels/{id}/subscribe") { subscribe(Db.channel(id()), false); OK + ("subscribed" to false) }
    GET("videos/{id}") { videoJ(Db.video(id(), me)) }
    GET("videos/{id}/related") {
        val v = Db.video(id(), me); val topic = v.topicId ?: Db.channels[v.channelId]?.topicId
        Db.public().filter { it.id != v.id && !Db.isShort(it) }
            .sortedWith(compareBy<Video>({ it.channelId != v.channelId }, { (it.topicId ?: Db.channels[it.channelId]?.topicId) != topic }, { -it.views }))
            .take(20).map { videoJ(it) }
    }
    GET("videos/{id}/comments") {
        val v = Db.video(id(), me)
        Db.comments.filter { it.videoId == v.id }.sortedByDescending { it.id }.map { commentJ(it) }
    }
    POST("videos/{id}/comments") {
        val v = Db.video(id(), me); val u = user
        val text = s("comment")?.trim().orEmpty()
        if (text.isEmpty() || text.length > 2000) fail(400, "invalid", "Comments need 1–2000 characters.")
        Db.needTerms(u)
        if (!v.allowComments) fail(403, "comments_off", "Comments are turned off for this video.")
        if (Db.blocked(Db.owner(v)!!, u.id)) fail(403, "blocked", "You can't comment here.")
        if (Db.rejects(text)) fail(400, "filtered", "That comment breaks the Community Guidelines.")
        val c = Comment(Db.nextId(), v.id, u.id, text, Instant.now()).also { Db.comments += it }
        Db.notify(Db.owner(v)!!, "${u.username} commented on your video: ${v.title}", "/play/${v.id}", u.id)
        commentJ(c)
    }
    GET("public/channels") {
        mapOf("results" to Db.channels.values.map { c -> mapOf("id" to c.id, "topic" to c.topicId, "owningUser" to c.ownerId,
            "owningUsername" to Db.users[c.ownerId]?.username, "owningUserImage" to Db.users[c.ownerId]?.avatar) })
    }
    GET("public/topics") { mapOf("results" to Db.topics.values.map { mapOf("id" to it.id, "name" to it.name) }) }
    GET("public/videos") {
        mapOf("results" to Db.public().map { v -> mapOf("id" to v.id, "channelID" to v.channelId, "owningUser" to Db.owner(v),
            "videoName" to v.title, "topic" to (v.topicId ?: Db.channels[v.channelId]?.topicId), "views" to v.views, "length" to v.length, "videoDate" to v.at) })
    }
    GET("trending") {
        val weekAgo = Instant.now().minusSeconds(7 * 86400)
        val recentViews = Db.views.filter { it.at.isAfter(weekAgo) }.groupingBy { it.videoId }.eachCount()
        val all = Db.public().filter { !Db.isShort(it) }.sortedWith(compareBy<Video>({ -(recentViews[it.id] ?: 0) }, { -it.views }, { -it.at.epochSecond }))
        val (a, z) = page(all.size, qi("offset", 0), qi("limit", 20))
        mapOf("live" to liveNow(), "videos" to all.subList(a, z).map { videoJ(it) }, "hasMore" to (z < all.size))
    }
    GET("foryou") {
        val u = me
        val hist = u?.let { Db.history[it.id] }.orEmpty()
        val cont = if (u == null || u.historyPaused) emptyList() else hist.entries.sortedByDescending { it.value.at }
            .mapNotNull { (id, h) -> Db.videos[id]?.takeIf { v -> v.published && !v.deleted && h.position >= 5 && (v.length <= 0 || h.position < v.length * 0.95) } }
            .take(10).map { videoJ(it) }
        val subbed = Db.subs.filter { it.first == u?.id }.map { it.second }.toSet()
        val topics = hist.keys.mapNotNull { Db.videos[it]?.let { v -> v.topicId ?: Db.channels[v.channelId]?.topicId } }.toSet()
        val all = Db.public().filter { !Db.isShort(it) && (u == null || Db.owner(it) != u.id) }.sortedWith(compareBy<Video>(
            { it.id in hist }, { it.channelId !in subbed }, { (it.topicId ?: Db.channels[it.channelId]?.topicId) !in topics }, { -it.views }, { -it.at.epochSecond }))
        val (a, z) = page(all.size, qi("offset", 0), qi("limit", 20))
        mapOf("continueWatching" to if (a == 0) cont else emptyList(), "videos" to all.subList(a, z).map { videoJ(it) }, "hasMore" to (z < all.size))
    }
    GET("search") {
        val t = q("q")?.trim()?.lowercase()?.takeIf { it.length >= 2 } ?: fail(400, "invalid", "Search needs at least 2 characters.")
        fun hit(vararg s: String?) = s.any { it != null && it.lowercase().contains(t) }
        mapOf(
            "videos" to Db.public().filter { hit(it.title, it.description, Db.channels[it.channelId]?.name) }.sortedByDescending { it.views }.map { videoJ(it) },
            "channels" to Db.channels.values.filter { hit(it.name, it.description, Db.users[it.ownerId]?.username) }.map { channelJ(it) },
            "live" to liveNow().filter { hit(it["streamName"] as String?, it["channelName"] as String?, it["topicName"] as String?) },
        )
    }
    GET("channels/{id}/playlists") { val c = Db.channel(id()); mapOf("playlists" to Db.playlists.values.filter { it.channel == c.id }.map { playlistJ(it) }) }
    GET("playlists/{id}") {
        val p = Db.playlists[id()] ?: fail(404, "not_found", "That playlist isn't here.")
        mapOf("playlist" to playlistJ(p), "videos" to playlistVideos(p).map { videoJ(it) })
    }
    GET("videos/{id}/premiere") {
        val v = Db.video(id(), me)
        eventJ(Db.events.values.lastOrNull { it.videoId == v.id && !it.cancelled } ?: fail(404, "not_found", "No premiere for this video."))
    }

    // ---- engagement ----
    GET("cards/video/{id}") {
        val v = Db.video(id(), me); val c = Db.channels[v.channelId]!!; val likes = Db.videoLikes[v.id].orEmpty()
        val topic = v.topicId ?: c.topicId
        mapOf("kind" to "video", "id" to v.id, "live" to false, "liked" to (me?.id in likes), "likes" to likes.size,
            "saved" to (me != null && Db.lists.values.any { it.userId == me.id && v.id in it.videos }), "channelId" to c.id,
            "subscribed" to Db.subscribed(me, c.id), "own" to (me?.id == c.ownerId), "ownerId" to c.ownerId, "ownerName" to Db.users[c.ownerId]?.username,
            "topicId" to topic, "topicName" to topic?.let { Db.topics[it]?.name }, "link" to "/play/${v.id}")
    }
    GET("cards/stream/{id}") {
        val c = Db.channel(id()); val likes = Db.streamLikes[c.id].orEmpty()
        mapOf("kind" to "stream", "id" to c.id, "live" to Db.isLive(c), "liked" to (me?.id in likes), "likes" to likes.size, "saved" to false,
            "channelId" to c.id, "subscribed" to Db.subscribed(me, c.id), "own" to (me?.id == c.ownerId), "ownerId" to c.ownerId,
            "ownerName" to Db.users[c.ownerId]?.username, "topicId" to c.topicId, "topicName" to c.topicId?.let { Db.topics[it]?.name }, "link" to "/view/${c.loc}")
    }
    POST("cards/subscribe/{id}") { val c = Db.channel(id()); subscribe(c, true); mapOf("subscribed" to true, "subscribers" to Db.subscribers(c.id)) }
    DELETE("cards/subscribe/{id}") { val c = Db.channel(id()); subscribe(c, false); mapOf("subscribed" to false, "subscribers" to Db.subscribers(c.id)) }
    POST("videos/{id}/like") { likeVideo(Db.video(id(), me), true) }
    DELETE("videos/{id}/like") { likeVideo(Db.video(id(), me), false) }
    POST("shorts/{id}/like") { likeVideo(Db.video(id(), me), true) }
    DELETE("shorts/{id}/like") { likeVideo(Db.video(id(), me), false) }
    POST("streams/{id}/like") { likeStream(Db.channel(id()), true) }
    DELETE("streams/{id}/like") { likeStream(Db.channel(id()), false) }
    POST("videos/{id}/view") {
        val v = Db.video(id(), me)
        val src = s("src")?.lowercase()?.takeIf { it in SOURCES } ?: "direct"
        mapOf("success" to true, "counted" to Db.view(v, me, src, platform()).second)
    }
    POST("shorts/{id}/view") {
        val v = Db.video(id(), me)
        Db.view(v, me, "shorts", platform()); me?.let { Db.shortViews.getOrPut(it.id) { mutableSetOf() } += v.id }
        OK
    }

    // ---- library ----
    POST("videos/{id}/progress") {
        val v = Db.video(id(), me); val u = user
        val pos = d("position")?.coerceAtLeast(0.0) ?: fail(400, "invalid", "position is missing.")
        val (ev, _) = Db.view(v, u, "direct", platform())
        val key = u.id to v.id
        val delta = pos - (Db.lastPos[key] ?: 0.0)
        if (delta > 0 && delta <= 60) ev.watch += delta
        Db.lastPos[key] = pos
        Db.maxPos[key] = maxOf(Db.maxPos[key] ?: 0.0, pos)
        if (u.historyPaused) return@POST mapOf("success" to true, "recorded" to false)
        val h = Db.history.getOrPut(u.id) { LinkedHashMap() }
        h[v.id] = Hist(pos, d("duration"), Instant.now())
        mapOf("success" to true, "recorded" to true)
    }
    GET("history") {
        val u = user
        val items = Db.history[u.id].orEmpty().entries.sortedByDescending { it.value.at }
            .mapNotNull { (id, h) -> Db.videos[id]?.takeIf { !it.deleted && it.published }?.let { it to h } }
        val (a, z) = page(items.size, qi("offset", 0), qi("limit", 30))
        mapOf("items" to items.subList(a, z).map { (v, h) -> mapOf("video" to videoJ(v), "position" to h.position, "watchedAt" to h.at) },
            "paused" to u.historyPaused, "hasMore" to (z < items.size))
    }
    DELETE("history") { Db.history.remove(user.id); Db.lastPos.keys.removeIf { it.first == user.id }; OK }
    DELETE("history/{videoId}") { val r = Db.history[user.id]?.remove(id("videoId")) != null; OK + ("removed" to r) }
    PUT("history/paused") { user.historyPaused = b("paused") ?: fail(400, "invalid", "paused is missing."); OK + ("paused" to user.historyPaused) }
    GET("watchlists") { mapOf("lists" to Db.lists.values.filter { it.userId == user.id }.map { listJ(it) }) }
    POST("watchlists") {
        val u = user; val name = listName(u, null)
        if (Db.lists.values.count { it.userId == u.id } >= 50) fail(409, "list_limit", "You've reached the limit of 50 lists.")
        mapOf("list" to listJ(WatchList(Db.nextId(), u.id, name, Instant.now()).also { Db.lists[it.id] = it }))
    }
    PATCH("watchlists/{id}") { val w = myList(); w.name = listName(user, w.id); w.updatedAt = Instant.now(); mapOf("list" to listJ(w)) }
    DELETE("watchlists/{id}") { Db.lists.remove(myList().id); OK }
    GET("watchlists/{id}") { val w = myList(); mapOf("list" to listJ(w), "videos" to w.videos.mapNotNull { Db.videos[it]?.takeIf { v -> !v.deleted && (v.published || Db.owner(v) == me?.id) } }.map { videoJ(it) }) }
    POST("watchlists/{id}/videos") {
        val w = myList()
        val v = Db.video(i("videoId") ?: fail(400, "invalid_video", "videoId is missing."), me)
        if (v.id in w.videos) return@POST mapOf("success" to true, "added" to false, "list" to listJ(w))
        if (w.videos.size >= 500) fail(409, "item_limit", "That list is full.")
        w.videos += v.id; w.updatedAt = Instant.now()
        mapOf("success" to true, "added" to true, "list" to listJ(w))
    }
    DELETE("watchlists/{id}/videos/{videoId}") {
        val w = myList(); val r = w.videos.remove(id("videoId"))
        if (r) w.updatedAt = Instant.now()
        mapOf("success" to true, "removed" to r, "list" to listJ(w))
    }
    GET("videos/{id}/watchlists") { val vid = id(); mapOf("listIds" to Db.lists.values.filter { it.userId == user.id && vid in it.videos }.map { it.id }) }

    // ---- moderation ----
    POST("reports") {
        val u = user
        val type = s("targetType")?.lowercase() ?: fail(400, "invalid", "targetType is missing.")
        if (type !in setOf("video", "stream", "comment", "user", "channel", "post", "post_comment", "short", "message", "chat")) fail(400, "invalid", "Unknown target type.")
        val target = s("targetId")?.takeIf { it.isNotBlank() } ?: fail(400, "invalid", "targetId is missing.")
        val reasons = Db.seed.community.reasons.map { it.id }
        if (reasons.isNotEmpty() && s("reason") !in reasons) fail(400, "invalid", "Pick a reason.")
        val hours = Db.seed.community.responseHours
        val prior = Db.reports.indexOfFirst { it.first == u.id && it.second == type && it.third == target }
        if (prior >= 0) return@POST mapOf("report" to mapOf("id" to prior + 1, "status" to "open"), "duplicate" to true, "responseHours" to hours)
        val times = Db.reportTimes.getOrPut(u.id) { mutableListOf() }.apply { removeIf { it.isBefore(Instant.now().minusSeconds(86400)) } }
        if (times.size >= 20) fail(429, "rate_limited", "You've sent a lot of reports today. Try again later.")
        times += Instant.now(); Db.reports += Triple(u.id, type, target)
        mapOf("report" to mapOf("id" to Db.reports.size, "status" to "open"), "duplicate" to false, "responseHours" to hours)
    }
    GET("blocks") {
        mapOf("users" to Db.blocks[user.id].orEmpty().mapNotNull { (id, at) -> Db.users[id]?.let { mapOf("userId" to id, "username" to it.username, "pictureLocation" to userJ(it)["pictureLocation"], "blockedAt" to at) } })
    }
    POST("users/{id}/block") {
        val u = user; val who = Db.users[id()] ?: fail(404, "not_found", "No such user.")
        if (who.id == u.id) fail(400, "self", "You can't block yourself.")
        val mine = Db.blocks.getOrPut(u.id) { LinkedHashMap() }
        if (who.id in mine) return@POST mapOf("blocked" to true, "changed" to false)
        if (mine.size >= 500) fail(409, "block_limit", "You've blocked the most accounts you can.")
        mine[who.id] = Instant.now()
        mapOf("blocked" to true, "changed" to true)
    }
    DELETE("users/{id}/block") { mapOf("blocked" to false, "changed" to (Db.blocks[user.id]?.remove(id()) != null)) }

    // ---- upcoming ----
    GET("upcoming") {
        val mine = if (q("scope") == "subscriptions") Db.subs.filter { it.first == user.id }.map { it.second }.toSet() else null
        mapOf("events" to upcoming { mine == null || it.channelId in mine })
    }
    GET("channels/{id}/upcoming") { val c = Db.channel(id()); mapOf("events" to upcoming { it.channelId == c.id }) }
    GET("upcoming/{id}") { eventJ(event()) }
    POST("upcoming/{id}/reminder") { val e = event(); e.reminders += user.id; mapOf("reminded" to true, "reminderCount" to e.reminders.size) }
    DELETE("upcoming/{id}/reminder") { val e = event(); e.reminders -= user.id; mapOf("reminded" to false, "reminderCount" to e.reminders.size) }

    // ---- live chat (accounts on the real XMPP server) ----
    GET("channels/{id}/chat") {
        val c = Db.channel(id()); val u = user
        val ok = c.s.chat && cfg.prosodyConfig != null
        if (ok && u.id !in Db.chatRegistered) {
            val pw = u.chatPassword ?: Db.secret(20).also { u.chatPassword = it }
            if (Media.registerChat("u${u.id}", pw)) Db.chatRegistered += u.id
        }
        mapOf("enabled" to (ok && u.id in Db.chatRegistered), "boshPath" to "/xmpp", "domain" to cfg.xmppDomain,
            "jid" to "u${u.id}@${cfg.xmppDomain}", "password" to u.chatPassword.orEmpty(), "room" to c.loc.lowercase().filter { it.isLetterOrDigit() || it in "-_." },
            "roomService" to "conference.${cfg.xmppDomain}", "nick" to u.username,
            "maskPatterns" to Db.seed.chat.maskPatterns, "rejectPatterns" to Db.seed.chat.rejectPatterns,
            "blockedNicks" to Db.blocks[u.id].orEmpty().keys.mapNotNull { Db.users[it]?.username }, "bannedMessageIds" to emptyList<String>(),
            "needsTerms" to !Db.termsOk(u))
    }

    // ---- shorts ----
    GET("shorts") { shortsPage(null, q("excludeWatched") == "true") }
    GET("channels/{id}/shorts") { shortsPage(Db.channel(id()).id, false) }
}

val SOURCES = setOf("home", "foryou", "trending", "subscriptions", "search", "channel", "playlist", "shorts", "related",
    "library", "browse", "notification", "internal", "external", "embed", "direct")

fun Ctx.platform() = call.request.headers["User-Agent"].orEmpty().lowercase().let {
    if ("android" in it || "okhttp" in it || "ktor" in it) "android" else if ("curl" in it) "other" else "web"
}

fun Ctx.termsJ(u: User) = mapOf("accepted" to Db.termsOk(u), "required" to true, "version" to Db.seed.termsVersion, "acceptedAt" to u.termsAt.takeIf { Db.termsOk(u) })

fun Ctx.recent(channels: Set<Int>?) = Db.public().filter { !Db.isShort(it) && (channels == null || it.channelId in channels) }
    .sortedByDescending { it.at }.take(50).map { videoJ(it) }

fun Ctx.subscribe(c: Channel, on: Boolean) {
    val u = user
    if (on && c.ownerId == u.id) fail(400, "self", "That's your own channel.")
    val changed = if (on) Db.subs.add(u.id to c.id) else Db.subs.remove(u.id to c.id)
    if (!changed) return
    Db.subLog += Logged(c.id, null, Instant.now(), if (on) 1 else -1)
    if (on) Db.notify(c.ownerId, "${u.username} subscribed to your channel ${c.name}", "/channel/${c.id}", u.id)
}

fun Ctx.likeVideo(v: Video, on: Boolean): Map<String, Any?> {
    val set = Db.videoLikes.getOrPut(v.id) { mutableSetOf() }
    if (if (on) set.add(user.id) else set.remove(user.id)) Db.likeLog += Logged(v.channelId, v.id, Instant.now(), if (on) 1 else -1)
    return mapOf("liked" to on, "likes" to set.size)
}

fun Ctx.likeStream(c: Channel, on: Boolean): Map<String, Any?> {
    val set = Db.streamLikes.getOrPut(c.id) { mutableSetOf() }
    if (if (on) set.add(user.id) else set.remove(user.id)) Db.likeLog += Logged(c.id, null, Instant.now(), if (on) 1 else -1)
    return mapOf("liked" to on, "likes" to set.size)
}

fun Ctx.playlistJ(p: SeedPlaylist): Map<String, Any?> {
    val vs = playlistVideos(p); val c = Db.channels[p.channel]
    return mapOf("id" to p.id, "channelID" to p.channel, "channelName" to c?.name, "title" to p.title, "description" to p.description,
        "visibility" to "public", "count" to vs.size, "firstVideoId" to vs.firstOrNull()?.id, "thumbUrl" to vs.firstOrNull()?.let { thumbUrl(it) },
        "updatedAt" to vs.maxOfOrNull { it.at }, "canManage" to (me != null && me.id == c?.ownerId))
}

fun Ctx.myList(): WatchList = Db.lists[id()]?.takeIf { it.userId == user.id } ?: fail(404, "not_found", "That list doesn't exist any more.")

fun Ctx.listName(u: User, self: Int?): String {
    val n = s("name")?.trim().orEmpty()
    if (n.isEmpty() || n.length > 80) fail(400, "invalid_name", "Names need 1–80 characters.")
    if (Db.lists.values.any { it.userId == u.id && it.id != self && it.name.equals(n, true) }) fail(409, "duplicate_name", "You already have a list with that name.")
    return n
}

fun Ctx.event(): Event = Db.events[id()]?.takeIf { !it.cancelled }?.also { if (Db.state(it) == "ended") fail(404, "ended", "That stream has ended.") }
    ?: fail(404, "not_found", "That event isn't scheduled.")

fun Ctx.upcoming(pred: (Event) -> Boolean) = Db.events.values
    .filter { !it.cancelled && Db.state(it) in setOf("upcoming", "live") && pred(it) }.sortedBy { it.startAt }.map { eventJ(it) }

fun Ctx.shortsPage(channel: Int?, excludeWatched: Boolean): Map<String, Any?> {
    val offset = qi("offset", 0).coerceAtLeast(0); val limit = qi("limit", if (channel == null) 10 else 24).coerceIn(1, 50)
    val first = q("first")?.toIntOrNull()
    val seen = me?.let { Db.shortViews[it.id] }.orEmpty()
    var all = Db.public().filter { Db.isShort(it) && (channel == null || it.channelId == channel) && (!excludeWatched || it.id !in seen || it.id == first) }
        .sortedByDescending { it.at }
    if (first != null) all = all.sortedBy { it.id != first }
    val (a, z) = page(all.size, offset, limit)
    return mapOf("items" to all.subList(a, z).map { shortJ(it) }, "hasMore" to (z < all.size), "nextOffset" to z)
}
