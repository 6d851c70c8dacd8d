// Stand-in for the app's backend (local runs and tests only): the seed, the in-memory state, the
// events the server makes by itself (going live, premieres, notifications) and the JSON views.
package stub

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import java.io.File
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant

// ---- seed: only what the website authors ----

@Serializable class Seed(
    val termsVersion: String = "1",
    val streamMinutes: Long = 60,
    val community: SeedCommunity = SeedCommunity(),
    val chat: SeedChat = SeedChat(),
    val users: List<SeedUser> = emptyList(),
    val topics: List<SeedTopic> = emptyList(),
    val channels: List<SeedChannel> = emptyList(),
    val playlists: List<SeedPlaylist> = emptyList(),
    val videoExtras: List<SeedExtras> = emptyList(),
    val release: SeedRelease? = null,
)
@Serializable class SeedCommunity(
    val guidelinesUrl: String? = null, val termsUrl: String? = null, val privacyUrl: String? = null,
    val contactUrl: String? = null, val contactEmail: String? = null, val contactFormUrl: String? = null,
    val deleteAccountUrl: String? = null, val responseHours: Int = 24, val reasons: List<SeedReason> = emptyList(),
)
@Serializable class SeedReason(val id: String, val label: String)
@Serializable class SeedChat(val maskPatterns: List<String> = emptyList(), val rejectPatterns: List<String> = emptyList())
@Serializable class SeedUser(val id: Int, val username: String, val email: String, val password: String, val over18: Boolean = false, val color: String? = null)
@Serializable class SeedTopic(val id: Int, val name: String)
@Serializable class SeedChannel(
    val id: Int, val name: String, val loc: String, val owner: Int, val description: String? = null,
    val topic: Int? = null, val color: String = "#446688", val ageRestricted: Boolean = false,
    val links: Map<String, String> = emptyMap(), val stream: String? = null, val live: SeedLive? = null, val chat: Boolean = true,
)
@Serializable class SeedLive(val title: String)
@Serializable class SeedPlaylist(val id: Int, val channel: Int, val title: String, val description: String? = null, val videos: List<String> = emptyList())
@Serializable class SeedExtras(val title: String, val chapters: List<SeedChapter> = emptyList(), val captions: List<SeedCaption> = emptyList(), val cards: List<SeedCard> = emptyList())
@Serializable class SeedChapter(val start: Double, val title: String)
@Serializable class SeedCaption(val lang: String, val label: String = "", val auto: Boolean = false, val vtt: String)
@Serializable class SeedCard(
    val start: Double, val kind: String, val title: String, val teaser: String? = null,
    val targetId: Int? = null, val targetTitle: String? = null, val url: String? = null, val image: String? = null,
)
@Serializable class SeedRelease(val versionName: String, val versionCode: Int, val notes: String? = null, val file: String? = null)

// ---- state ----

class User(val id: Int, var username: String, val email: String, val password: String, var over18: Boolean) {
    var avatar: String? = null; var avatarVersion = 0
    var termsVersion: String? = null; var termsAt: Instant? = null
    var historyPaused = false
    var chatPassword: String? = null
}
class Channel(val s: SeedChannel) {
    val id = s.id; val loc = s.loc; val ownerId = s.owner
    var name = s.name; var description = s.description; var topicId = s.topic
    val links = LinkedHashMap(s.links)
    var image: String? = null
}
class Video(val id: Int, val channelId: Int, var title: String, var description: String, val file: File, val at: Instant, var ai: String) {
    var length = 0.0; var width = 0; var height = 0
    var published = true; var deleted = false; var notified = false
    var topicId: Int? = null; var tags = listOf<String>(); var allowComments = true; var showAsShort: Boolean? = null
    var thumb: File? = null; var thumbVersion = 1L
    var endScreen = listOf<EsRow>()
    var views = 0
    var extras: SeedExtras? = null
    var hls = "running"; var qualities = listOf<String>()
}
class EsRow(val id: Int, val kind: String, val targetId: Int?, val offset: Double, val position: Int)
class Comment(val id: Int, val videoId: Int, val userId: Int, val text: String, val at: Instant)
class WatchList(val id: Int, val userId: Int, var name: String, var updatedAt: Instant) { val videos = mutableListOf<Int>() }
class Hist(var position: Double, var duration: Double?, var at: Instant)
class Event(val id: Int, val kind: String, val channelId: Int, var title: String, var description: String, var startAt: Instant, val videoId: Int?) {
    val reminders = mutableSetOf<Int>(); var started = false; var cancelled = false; var session: LiveSess? = null
}
class Opt(val id: Int, val label: String)
class Post(val id: Int, val channelId: Int, val authorId: Int, var text: String, val options: List<Opt>?, val videoId: Int?, val at: Instant) {
    var editedAt: Instant? = null; val likes = mutableSetOf<Int>(); val votes = LinkedHashMap<Int, Int>()
}
class PComment(val id: Int, val postId: Int, val userId: Int, val text: String, val at: Instant)
class Notif(val id: Int, val userId: Int, val message: String, val link: String?, val at: Instant) { var read = false }
class ViewEv(val videoId: Int?, val channelId: Int, val userId: Int?, val at: Instant, var src: String, val platform: String, val live: Boolean = false) { var watch = 0.0 }
class LiveSess(val id: Int, val channelId: Int, val title: String, val start: Instant) { var end: Instant? = null; var peak = 0 }
class Qr(val code: String, var userId: Int?, val expires: Instant) { var used = false }
class Logged(val channelId: Int, val videoId: Int?, val at: Instant, val delta: Int)

object Db {
    lateinit var seed: Seed
    val users = LinkedHashMap<Int, User>()
    val tokens = HashMap<String, Int>()
    val topics = LinkedHashMap<Int, SeedTopic>()
    val channels = LinkedHashMap<Int, Channel>()
    val playlists = LinkedHashMap<Int, SeedPlaylist>()
    val videos = LinkedHashMap<Int, Video>()
    val comments = mutableListOf<Comment>()
    val subs = mutableSetOf<Pair<Int, Int>>()                 // (user, channel)
    val videoLikes = HashMap<Int, MutableSet<Int>>()
    val streamLikes = HashMap<Int, MutableSet<Int>>()
    val lists = LinkedHashMap<Int, WatchList>()
    val history = HashMap<Int, LinkedHashMap<Int, Hist>>()    // user -> video -> entry
    val lastPos = HashMap<Pair<Int, Int>, Double>()
    val maxPos = HashMap<Pair<Int, Int>, Double>()            // for retention; survives history clears
    val blocks = HashMap<Int, LinkedHashMap<Int, Instant>>()
    val reports = mutableListOf<Triple<Int, String, String>>()
    val reportTimes = HashMap<Int, MutableList<Instant>>()
    val notifs = mutableListOf<Notif>()
    val push = mutableSetOf<Pair<Int, String>>()
    val events = LinkedHashMap<Int, Event>()
    val posts = LinkedHashMap<Int, Post>()
    val pcomments = mutableListOf<PComment>()
    val views = mutableListOf<ViewEv>()
    val likeLog = mutableListOf<Logged>()
    val subLog = mutableListOf<Logged>()
    val sessions = mutableListOf<LiveSess>()
    val shortViews = HashMap<Int, MutableSet<Int>>()           // user -> short ids viewed
    val qrs = HashMap<String, Qr>()
    val chatRegistered = mutableSetOf<Int>()
    val watching = HashMap<Int, HashMap<String, Instant>>()   // live channel -> viewer (token or address) -> last playlist fetch
    private var seq = 0
    fun nextId() = ++seq
    private val rnd = SecureRandom()
    fun secret(n: Int = 24) = (1..n).map { "abcdefghijkmnpqrstuvwxyz23456789"[rnd.nextInt(32)] }.joinToString("")
    val started: Instant = Instant.now()

    fun load(s: Seed) {
        seed = s
        s.users.forEach { users[it.id] = User(it.id, it.username, it.email, it.password, it.over18) }
        s.topics.forEach { topics[it.id] = it }
        s.channels.forEach { channels[it.id] = Channel(it) }
        s.playlists.forEach { playlists[it.id] = it }
        seq = (s.users.map { it.id } + s.channels.map { it.id } + s.playlists.map { it.id } + s.topics.map { it.id } + 0).max() + 100
    }

    fun releaseFile(): File? = seed.release?.file?.let { f -> File(f).takeIf { it.isAbsolute } ?: File(cfg.seedFile.absoluteFile.parentFile, f) }?.takeIf { it.isFile }

    fun token(u: User): String = secret(32).also { tokens[it] = u.id }
    fun newQr(userId: Int?, ttl: Long) = Qr(secret(10), userId, Instant.now().plusSeconds(ttl)).also { qrs[it.code] = it }

    fun channel(id: Int) = channels[id] ?: fail(404, "channel_not_found", "That channel isn't here.")
    fun owned(u: User, id: Int): Channel = channel(id).also { if (it.ownerId != u.id) fail(403, "not_owner", "That channel isn't yours.") }
    fun video(id: Int, me: User?): Video = videos[id]?.takeIf { !it.deleted && (it.published || owner(it) == me?.id) }
        ?: fail(404, "video_not_found", "That video isn't available.")
    fun myVideo(u: User, id: Int): Video = videos[id]?.takeIf { !it.deleted }?.also { if (owner(it) != u.id) fail(403, "not_owner", "That video isn't yours.") }
        ?: fail(404, "video_not_found", "That video isn't available.")
    fun owner(v: Video) = channels[v.channelId]?.ownerId
    fun public(): List<Video> = videos.values.filter { it.published && !it.deleted }
    fun isShort(v: Video) = v.showAsShort ?: autoShort(v)
    fun autoShort(v: Video) = v.height > v.width && v.length in 0.1..180.0
    fun subscribed(u: User?, c: Int) = u != null && (u.id to c) in subs
    fun subscribers(c: Int) = subs.count { it.second == c }
    fun blocked(by: Int, who: Int?) = who != null && blocks[by]?.containsKey(who) == true
    fun termsOk(u: User) = u.termsVersion == seed.termsVersion
    fun needTerms(u: User) { if (!termsOk(u)) fail(403, "terms_required", "Please accept the community terms first.") }
    fun rejects(text: String) = seed.chat.rejectPatterns.any { p -> runCatching { Regex(p, RegexOption.IGNORE_CASE).containsMatchIn(text) }.getOrDefault(false) }

    fun live(c: Channel): Event? = events.values.firstOrNull { !it.cancelled && it.kind == "stream" && it.channelId == c.id && state(it) == "live" }
    fun isLive(c: Channel) = c.s.live != null || live(c) != null
    fun liveTitle(c: Channel) = live(c)?.title ?: c.s.live?.title ?: c.name
    fun streamFile(c: Channel) = c.s.stream ?: seed.channels.firstNotNullOfOrNull { it.stream }
    /** Live viewers: distinct clients that fetched the channel's live playlist in the last 10 s (players re-fetch every few). */
    fun viewers(c: Channel) = watching[c.id].orEmpty().values.count { stillWatching(it) }
    private fun stillWatching(lastFetch: Instant?) = lastFetch?.isAfter(Instant.now().minusSeconds(10)) == true
    /** A client fetched [c]'s live playlist: a live view (by [u], when signed in) when it starts watching, i.e. isn't among the viewers yet. */
    fun watched(c: Channel, who: String, u: User?, platform: String) {
        val seen = watching.getOrPut(c.id) { HashMap() }; val now = Instant.now()
        if (!stillWatching(seen[who])) views += ViewEv(null, c.id, u?.id, now, "direct", platform, live = true)
        seen[who] = now
        sessions.lastOrNull { it.channelId == c.id && it.end == null }?.let { it.peak = maxOf(it.peak, viewers(c)) }
    }

    fun state(e: Event, now: Instant = Instant.now()): String = when {
        now < e.startAt -> "upcoming"
        e.kind == "premiere" -> if (now < e.startAt.plusMillis(((videos[e.videoId]?.length ?: 0.0) * 1000).toLong())) "live" else "published"
        now < e.startAt.plus(Duration.ofMinutes(seed.streamMinutes)) -> "live"
        else -> "ended"
    }

    /** Notification for [to], unless it is the actor's own doing or [to] blocked the actor. */
    fun notify(to: Int, message: String, link: String?, actor: Int? = null) {
        if (to == actor || blocked(to, actor)) return
        notifs += Notif(nextId(), to, message, link, Instant.now())
    }
    fun notifySubscribers(c: Channel, message: String, link: String, also: Set<Int> = emptySet()) {
        (subs.filter { it.second == c.id }.map { it.first }.toSet() + also).forEach { notify(it, message, link, c.ownerId) }
    }

    fun publish(v: Video) {
        v.published = true
        if (v.notified) return
        v.notified = true
        val c = channels[v.channelId]!!
        notifySubscribers(c, "${c.name} posted a new ${if (isShort(v)) "clip" else "video"}: ${v.title}", "/play/${v.id}")
    }

    /** The server's own clock: scheduled streams and premieres start and end. */
    fun tick() {
        val now = Instant.now()
        for (e in events.values) {
            if (e.cancelled) { e.session?.let { if (it.end == null) it.end = now }; continue }
            val c = channels[e.channelId] ?: continue
            if (!e.started && now >= e.startAt) {
                e.started = true
                if (e.kind == "premiere") {
                    videos[e.videoId]?.let { v -> v.notified = true; v.published = true }
                    notifySubscribers(c, "${c.name} is premiering now: ${e.title}", "/play/${e.videoId}", e.reminders)
                } else {
                    e.session = LiveSess(nextId(), c.id, e.title, e.startAt).also { sessions += it }
                    notifySubscribers(c, "${c.name} started a live stream: ${e.title}", "/view/${c.loc}", e.reminders)
                }
            }
            val s = e.session
            if (s != null && s.end == null && state(e, now) == "ended") s.end = e.startAt.plus(Duration.ofMinutes(seed.streamMinutes))
        }
    }

    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    fun startTicker() {
        channels.values.filter { it.s.live != null }.forEach { sessions += LiveSess(nextId(), it.id, it.s.live!!.title, started) }
        GlobalScope.launch { while (true) { delay(2000); lock.withLock { tick() } } }
    }

    /** A view: the same user's views of one video within 30 minutes are one session. */
    fun view(v: Video, u: User?, src: String, platform: String): Pair<ViewEv, Boolean> {
        val now = Instant.now()
        val prev = if (u == null) null else views.lastOrNull { it.videoId == v.id && it.userId == u.id && it.at.isAfter(now.minusSeconds(1800)) }
        if (prev != null) { if (prev.src == "direct") prev.src = src; return prev to false }
        v.views++
        return ViewEv(v.id, v.channelId, u?.id, now, src, platform).also { views += it } to true
    }
}

// ---- JSON views, per caller ----

fun Ctx.userJ(u: User) = mapOf(
    "id" to u.id, "username" to u.username, "pictureLocation" to u.avatar?.let { "${img(it)}?v=${u.avatarVersion}" },
    "email" to u.email.takeIf { me?.id == u.id }, "over18" to u.over18,
)

fun Ctx.channelJ(c: Channel): Map<String, Any?> {
    val o = Db.users[c.ownerId]
    return mapOf(
        "id" to c.id, "channelName" to c.name, "channelLoc" to c.loc, "description" to c.description,
        "imageLocation" to img(c.image), "owningUser" to o?.username, "owningUserId" to c.ownerId,
        "ownerBlocked" to (me != null && Db.blocked(me.id, c.ownerId)), "isLive" to Db.isLive(c),
        "subscribed" to Db.subscribed(me, c.id), "subscriberCount" to Db.subscribers(c.id),
        "streamUrl" to if (Db.isLive(c)) "$api/live/${c.id}/index.m3u8" else null, "ageRestricted" to c.s.ageRestricted,
        "topicId" to c.topicId, "topicName" to c.topicId?.let { Db.topics[it]?.name },
    ) + c.links
}

fun Ctx.streamJ(c: Channel) = mapOf(
    "id" to c.id, "streamName" to Db.liveTitle(c), "channelID" to c.id, "channelName" to c.name, "channelLoc" to c.loc,
    "thumbnail" to "$api/channels/${c.id}/live-thumb", "hlsUrl" to "$api/live/${c.id}/index.m3u8",
    "currentViewers" to Db.viewers(c), "topicName" to c.topicId?.let { Db.topics[it]?.name },
)

fun Ctx.liveNow() = Db.channels.values.filter { Db.isLive(it) }.sortedByDescending { Db.viewers(it) }.map { streamJ(it) }

fun Ctx.thumbUrl(v: Video) = "$api/videos/${v.id}/thumb?v=${v.thumbVersion}"

fun Ctx.videoJ(v: Video): Map<String, Any?> {
    val c = Db.channels[v.channelId]!!
    val h = me?.takeIf { !it.historyPaused }?.let { Db.history[it.id]?.get(v.id) }
    val resume = h?.position?.takeIf { it >= 5 && (v.length <= 0 || it < v.length - 15) }
    val ex = v.extras
    return mapOf(
        "id" to v.id, "channelID" to c.id, "channelName" to c.name, "title" to v.title, "description" to v.description,
        "thumbnail" to thumbUrl(v), "videoUrl" to "$api/videos/${v.id}/media", "views" to v.views, "length" to v.length,
        "hlsUrl" to "$api/videos/${v.id}/hls/master.m3u8".takeIf { v.hls == "done" }, "qualities" to v.qualities,
        "uploadDate" to v.at, "ageRestricted" to c.s.ageRestricted, "owningUserId" to c.ownerId, "aiDisclosure" to v.ai,
        "chapters" to (ex?.chapters?.takeIf { it.isNotEmpty() }?.map { mapOf("start" to it.start, "title" to it.title) } ?: descChapters(v.description)),
        "cards" to ex?.cards?.mapIndexedNotNull { i, k -> cardJ(i + 1, k) },
        "captions" to ex?.captions?.map { mapOf("lang" to it.lang, "label" to it.label, "auto" to it.auto, "url" to "$api/videos/${v.id}/captions/${it.lang}.vtt") },
        "resumePosition" to resume, "watchedFraction" to h?.let { if (v.length > 0) minOf(1.0, it.position / v.length) else null },
        "endScreen" to endItems(v), "width" to v.width, "height" to v.height, "isShort" to Db.isShort(v),
    )
}

fun Ctx.cardJ(id: Int, k: SeedCard): Map<String, Any?>? {
    val target = when (k.kind) {
        "video" -> (k.targetId?.let { Db.videos[it] } ?: Db.public().firstOrNull { it.title.equals(k.targetTitle, true) })?.takeIf { it.published && !it.deleted }?.id ?: return null
        "channel" -> k.targetId?.takeIf { Db.channels.containsKey(it) } ?: return null
        else -> null
    }
    val image = k.image?.let { abs(it) } ?: when (k.kind) {
        "video" -> thumbUrl(Db.videos[target]!!); "channel" -> img(Db.channels[target]?.image); else -> null
    }
    return mapOf("id" to id, "start" to k.start, "kind" to k.kind, "targetId" to target, "url" to k.url?.let { abs(it) },
        "title" to k.title, "teaser" to k.teaser, "image" to image)
}

/** Chapters from the description's "0:00 Intro" lines, as the site makes them; null without any. */
fun descChapters(d: String): List<Map<String, Any?>>? =
    d.lines().mapNotNull { Regex("^\\s*((?:\\d+:)?\\d{1,2}:\\d{2})\\s+(?:[-–—]\\s*)?(\\S.*)$").find(it) }
        .map { m -> mapOf("start" to m.groupValues[1].split(':').fold(0.0) { a, p -> a * 60 + p.toInt() }, "title" to m.groupValues[2].trim()) }
        .takeIf { it.isNotEmpty() }

fun playlistVideos(p: SeedPlaylist): List<Video> =
    p.videos.mapNotNull { t -> Db.public().firstOrNull { it.channelId == p.channel && it.title.equals(t, true) } }

/** The viewer's end screen: each saved row resolved, rows whose target is gone left out. */
fun Ctx.endItems(v: Video): List<Map<String, Any?>> = v.endScreen.mapNotNull { r ->
    val c = Db.channels[v.channelId]!!
    val base = mapOf("id" to r.id, "kind" to r.kind, "offset" to r.offset, "position" to r.position)
    when (r.kind) {
        "video" -> Db.videos[r.targetId]?.takeIf { it.published && !it.deleted }?.let {
            base + mapOf("targetId" to it.id, "title" to it.title, "subtitle" to Db.channels[it.channelId]?.name, "image" to thumbUrl(it), "length" to it.length, "channelId" to it.channelId)
        }
        "playlist" -> Db.playlists[r.targetId]?.let { p ->
            val vs = playlistVideos(p)
            base + mapOf("targetId" to p.id, "title" to p.title, "subtitle" to "${vs.size} videos", "image" to vs.firstOrNull()?.let { thumbUrl(it) })
        }
        "subscribe" -> base + mapOf("title" to c.name, "subtitle" to "${Db.subscribers(c.id)} subscribers", "image" to img(c.image), "channelId" to c.id, "subscribed" to Db.subscribed(me, c.id))
        "best" -> {
            val seen = me?.let { Db.history[it.id]?.keys }.orEmpty()
            val pick = Db.public().filter { it.id != v.id && !Db.isShort(it) }
                .sortedWith(compareBy<Video>({ it.id in seen }, { it.channelId != v.channelId }, { -it.views })).firstOrNull()
            pick?.let { base + mapOf("targetId" to it.id, "title" to it.title, "subtitle" to Db.channels[it.channelId]?.name, "image" to thumbUrl(it), "length" to it.length, "channelId" to it.channelId) }
        }
        else -> null
    }
}

fun Ctx.commentJ(c: Comment): Map<String, Any?> {
    val u = Db.users[c.userId]
    return mapOf("id" to c.id, "userId" to c.userId, "userName" to (u?.username ?: "deleted"), "userAvatar" to u?.let { userJ(it)["pictureLocation"] },
        "comment" to c.text, "timestamp" to c.at)
}

fun Ctx.eventJ(e: Event): Map<String, Any?> {
    val c = Db.channels[e.channelId]!!
    val now = Instant.now()
    val v = e.videoId?.let { Db.videos[it] }
    return mapOf(
        "id" to e.id, "kind" to e.kind, "state" to Db.state(e, now).let { if (it == "ended") "published" else it }, "title" to e.title,
        "description" to e.description, "startAt" to e.startAt, "serverTime" to now, "startsInSeconds" to Duration.between(now, e.startAt).seconds,
        "channelID" to c.id, "channelName" to c.name, "channelLoc" to c.loc, "channelImage" to img(c.image), "ageRestricted" to c.s.ageRestricted,
        "thumbnail" to (v?.let { thumbUrl(it) } ?: "$api/channels/${c.id}/live-thumb"), "videoID" to e.videoId,
        "reminded" to (me != null && me.id in e.reminders), "reminderCount" to e.reminders.size,
        "liveUrl" to if (e.kind == "stream") "$base/view/${c.loc}" else null,
        "watchUrl" to if (v != null) "$base/play/${v.id}" else "$base/view/${c.loc}",
        "hlsUrl" to if (e.kind == "stream") "$api/live/${c.id}/index.m3u8" else null,
    )
}

fun Ctx.listJ(w: WatchList) = mapOf(
    "id" to w.id, "name" to w.name, "count" to w.videos.count { id -> Db.videos[id]?.let { !it.deleted } == true },
    "updatedAt" to w.updatedAt, "thumbUrl" to w.videos.firstNotNullOfOrNull { id -> Db.videos[id]?.takeIf { !it.deleted } }?.let { thumbUrl(it) },
)

fun Ctx.shortJ(v: Video): Map<String, Any?> {
    val c = Db.channels[v.channelId]!!
    val h = me?.let { Db.history[it.id]?.get(v.id) }
    return mapOf(
        "id" to v.id, "channelID" to c.id, "channelName" to c.name, "title" to v.title, "views" to v.views, "length" to v.length,
        "owningUserId" to c.ownerId, "ageRestricted" to c.s.ageRestricted, "aiDisclosure" to v.ai,
        "watchedFraction" to h?.let { if (v.length > 0) minOf(1.0, it.position / v.length) else null },
        "likes" to (Db.videoLikes[v.id]?.size ?: 0), "liked" to (me != null && Db.videoLikes[v.id]?.contains(me.id) == true),
        "comments" to Db.comments.count { it.videoId == v.id }, "width" to v.width, "height" to v.height,
        "mediaUrl" to "$api/videos/${v.id}/media", "poster" to thumbUrl(v), "channelImage" to img(c.image), "subscribed" to Db.subscribed(me, c.id),
    )
}

fun Ctx.pollJ(p: Post): Map<String, Any?>? {
    val opts = p.options ?: return null
    val mine = me?.let { p.votes[it.id] }
    val show = mine != null || me?.id == p.authorId || Db.channels[p.channelId]?.ownerId == me?.id
    val total = p.votes.size
    return mapOf(
        "options" to opts.map { o ->
            val n = p.votes.values.count { it == o.id }
            mapOf("id" to o.id, "label" to o.label, "votes" to n.takeIf { show }, "percent" to (if (total > 0) Math.round(n * 100.0 / total).toInt() else 0).takeIf { show })
        },
        "myVote" to mine, "showResults" to show, "totalVotes" to total.takeIf { show },
    )
}

fun Ctx.postJ(p: Post): Map<String, Any?> {
    val c = Db.channels[p.channelId]!!; val a = Db.users[p.authorId]
    return mapOf(
        "id" to p.id, "channelId" to c.id, "channelName" to c.name, "channelImage" to img(c.image), "authorId" to p.authorId,
        "authorName" to a?.username, "authorAvatar" to a?.let { userJ(it)["pictureLocation"] }, "text" to p.text,
        "createdAt" to p.at, "editedAt" to p.editedAt, "likeCount" to p.likes.size, "liked" to (me != null && me.id in p.likes),
        "commentCount" to Db.pcomments.count { it.postId == p.id }, "poll" to pollJ(p),
        "video" to p.videoId?.let { Db.videos[it] }?.takeIf { it.published && !it.deleted }?.let { videoJ(it) },
        "canEdit" to (me?.id == p.authorId), "canDelete" to (me?.id == p.authorId || me?.id == c.ownerId),
    )
}

fun Ctx.pcommentJ(x: PComment): Map<String, Any?> {
    val u = Db.users[x.userId]; val p = Db.posts[x.postId]
    val owner = p?.let { Db.channels[it.channelId]?.ownerId }
    return mapOf("id" to x.id, "postId" to x.postId, "userId" to x.userId, "userName" to (u?.username ?: "deleted"),
        "userAvatar" to u?.let { userJ(it)["pictureLocation"] }, "comment" to x.text, "timestamp" to x.at,
        "canDelete" to (me != null && (me.id == x.userId || me.id == owner || me.id == p?.authorId)))
}
