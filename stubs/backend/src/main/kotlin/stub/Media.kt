// Stand-in for the app's backend (local runs and tests only): media — uploads stored on disk, ranged
// file serving, thumbnails, frames and uploads' HLS renditions (Debian's ffmpeg), captions, looping
// live HLS and its viewers, chat accounts.
package stub

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import io.ktor.server.request.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Media turns the seed into generated pictures and looping live HLS at start-up, and serves
 * uploads, thumbnails, frames, captions and live streams through ktor routes. It runs ffmpeg,
 * ffprobe and prosodyctl through exec, which returns the exit code, or -1 on timeout, with the
 * merged output. prepare must run before the live routes, because it fills segments, which
 * livePlaylist and liveFrame read. Db lookups in the routes go through ctx, which holds lock,
 * while ffmpeg work runs on Dispatchers.IO outside it. Uploads are read into run/incoming before
 * any check, and their temp files are deleted if a check throws.
 */
object Media {
    val gen get() = File(cfg.data, "gen")      // made from the seed; kept between runs
    val run get() = File(cfg.data, "run")      // made by the app's calls; wiped at start
    fun run(path: String) = File(run, path).also { it.parentFile.mkdirs() }
    /** Live stream name -> its looping HLS segments (file, seconds). */
    val segments = HashMap<String, List<Pair<File, Double>>>()

    fun exec(vararg cmd: String, timeoutSec: Long = 120): Pair<Int, String> {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) { p.destroyForcibly(); return -1 to out }
        return p.exitValue() to out
    }

    fun prepare() {
        run.deleteRecursively(); run.mkdirs(); File(gen, "images").mkdirs()
        val palette = listOf("3366aa", "aa3366", "33aa66", "aa8833", "6633aa", "338899")
        for (u in Db.seed.users) {
            val f = File(gen, "images/user-${u.id}.png")
            if (f.isFile || solid(u.color ?: palette[u.id % palette.size], f)) Db.users[u.id]!!.avatar = f.name
        }
        for (c in Db.seed.channels) {
            val f = File(gen, "images/channel-${c.id}.png")
            if (f.isFile || solid(c.color.removePrefix("#"), f)) Db.channels[c.id]!!.image = f.name
        }
        for (name in Db.seed.channels.mapNotNull { it.stream }.distinct()) {
            val src = File(cfg.seedFile.absoluteFile.parentFile, "streams/$name").takeIf { it.isFile } ?: File(gen, "streams/$name").also { f ->
                if (!f.isFile) { f.parentFile.mkdirs(); testVideo(f, 20, 640, 360) }
            }
            val dir = File(gen, "live/${name.substringBeforeLast('.')}")
            val list = File(dir, "vod.m3u8")
            if (!list.isFile && src.isFile) {
                dir.mkdirs()
                exec("ffmpeg", "-v", "error", "-y", "-i", src.path, "-c", "copy", "-f", "hls", "-hls_time", "2", "-hls_list_size", "0",
                    "-hls_segment_filename", "${dir.path}/seg%03d.ts", list.path)
            }
            if (list.isFile) {
                val lines = list.readLines()
                segments[name] = lines.mapIndexedNotNull { i, l ->
                    if (!l.startsWith("#EXTINF:")) null else File(dir, lines[i + 1].trim()) to l.removePrefix("#EXTINF:").substringBefore(',').toDouble()
                }
            }
        }
    }

    fun solid(hex: String, out: File) =
        exec("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=0x$hex:s=256x256", "-frames:v", "1", out.path).first == 0

    fun testVideo(out: File, seconds: Int, w: Int, h: Int) = exec(
        "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc2=size=${w}x$h:rate=25", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100",
        "-t", "$seconds", "-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", "-g", "50", "-keyint_min", "50", "-sc_threshold", "0",
        "-c:a", "aac", "-b:a", "96k", "-shortest", "-movflags", "+faststart", out.path,
    ).first == 0

    /** Length (s), width, height of a video; null when ffprobe can't read it. */
    fun probe(f: File): Triple<Double, Int, Int>? {
        val (rc, out) = exec("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
            "stream=width,height:stream_tags=rotate:stream_side_data=rotation:format=duration", "-of", "default=nw=1", f.path, timeoutSec = 30)
        if (rc != 0) return null
        val kv = out.lines().mapNotNull { l -> l.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].substringAfterLast(':') to it[1].trim() } }.toMap()
        val w = kv["width"]?.toIntOrNull() ?: return null; val h = kv["height"]?.toIntOrNull() ?: return null
        val rot = (kv["rotation"] ?: kv["rotate"])?.toDoubleOrNull()?.toInt() ?: 0
        val d = kv["duration"]?.toDoubleOrNull() ?: 0.0
        return if (Math.abs(rot) % 180 == 90) Triple(d, h, w) else Triple(d, w, h)
    }

    fun frame(src: File, t: Double, out: File): Boolean {
        out.parentFile.mkdirs()
        val tmp = File(out.parentFile, "tmp-${System.nanoTime()}-${out.name}")
        val ok = exec("ffmpeg", "-v", "error", "-y", "-ss", "%.2f".format(java.util.Locale.ROOT, t), "-i", src.path, "-frames:v", "1",
            "-vf", "scale='min(1280,iw)':-2", tmp.path, timeoutSec = 30).first == 0 && tmp.length() > 0
        if (ok) tmp.renameTo(out) else tmp.delete()
        return ok
    }

    /** The extension an image's own bytes call for; null when ffprobe doesn't read them as a picture. */
    fun imageExt(f: File): String? {
        val kv = exec("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=codec_name,width", "-of", "default=nw=1", f.path, timeoutSec = 30)
            .second.lines().associate { it.substringBefore('=') to it.substringAfter('=') }
        return mapOf("png" to "png", "mjpeg" to "jpg", "webp" to "webp", "gif" to "gif")[kv["codec_name"]]?.takeIf { (kv["width"]?.toIntOrNull() ?: 0) > 0 }
    }

    /** The video's HLS in run/hls/<id>: renditions at its own height and half of it (<h>p/index.m3u8 and
     *  2 s segments) and the master playlist ffmpeg writes (master.m3u8); the qualities made, or null. */
    fun hls(v: Video): List<String>? {
        val hs = listOf(v.height, v.height / 2).map { it / 2 * 2 }.filter { it > 0 }.distinct()
        val audio = exec("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=index", "-of", "csv=p=0", v.file.path).second.isNotBlank()
        val dir = File(run, "hls/${v.id}")
        val cmd = mutableListOf("ffmpeg", "-v", "error", "-y", "-i", v.file.path, "-filter_complex",
            "[0:v]split=${hs.size}" + hs.indices.joinToString("") { "[s$it]" } + hs.withIndex().joinToString("") { (i, h) -> ";[s$i]scale=-2:$h[v$i]" })
        hs.forEachIndexed { i, h -> cmd += listOf("-map", "[v$i]", "-b:v:$i", "${h * 2}k") + if (audio) listOf("-map", "0:a:0") else emptyList() }
        cmd += listOf("-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", "-force_key_frames", "expr:gte(t,n_forced*2)", "-c:a", "aac", "-b:a", "96k",
            "-f", "hls", "-hls_time", "2", "-hls_playlist_type", "vod", "-hls_segment_filename", "${dir.path}/%v/seg%03d.ts", "-master_pl_name", "master.m3u8",
            "-var_stream_map", hs.withIndex().joinToString(" ") { (i, h) -> "v:$i${if (audio) ",a:$i" else ""},name:${h}p" }, "${dir.path}/%v/index.m3u8")
        return hs.map { "${it}p" }.takeIf { exec(*cmd.toTypedArray(), timeoutSec = 600).first == 0 && File(dir, "master.m3u8").isFile }
    }

    fun registerChat(local: String, password: String): Boolean {
        val conf = cfg.prosodyConfig ?: return false
        return exec("prosodyctl", "--config", conf, "register", local, cfg.xmppDomain, password, timeoutSec = 30).first == 0
    }

    /** The newest segment's place in the endless loop, as if the stream had been on air since the server started. */
    private fun edge(segs: List<Pair<File, Double>>) = (Duration.between(Db.started, Instant.now()).toMillis() / 1000.0 / (segs.sumOf { it.second } / segs.size)).toLong() + 4

    /** A live playlist looping over the stream's segments. */
    fun livePlaylist(name: String): String? {
        val segs = segments[name]?.takeIf { it.isNotEmpty() } ?: return null
        val n = segs.size; val k = edge(segs)
        val first = k - 4
        val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:${Math.ceil(segs.maxOf { it.second }).toInt()}\n")
        sb.append("#EXT-X-MEDIA-SEQUENCE:$first\n#EXT-X-DISCONTINUITY-SEQUENCE:${first / n}\n")
        for (j in first..k) {
            if (j > first && j % n == 0L) sb.append("#EXT-X-DISCONTINUITY\n")
            val (f, d) = segs[(j % n).toInt()]
            sb.append("#EXTINF:%.3f,\n%s\n".format(java.util.Locale.ROOT, d, f.name))
        }
        return sb.toString()
    }

    /** The picture on air now: the first frame of the stream's newest segment. */
    fun liveFrame(name: String): File? {
        val segs = segments[name]?.takeIf { it.isNotEmpty() } ?: return null
        val seg = segs[(edge(segs) % segs.size).toInt()].first
        val f = File(run, "images/live-${name.substringBeforeLast('.')}-${seg.nameWithoutExtension}.jpg")
        return f.takeIf { it.isFile || frame(seg, 0.0, f) }
    }
}

private val EMPTY = JsonObject(emptyMap())
private suspend fun <T> ctx(call: ApplicationCall, h: Ctx.() -> T): T = lock.withLock { Ctx(call, EMPTY, userOf(call)).h() }
/** Reads the whole multipart body first (so a refusal reaches a client still sending), then checks. */
private suspend fun <T> received(call: ApplicationCall, check: Ctx.() -> T): Pair<Upload, T> {
    val up = receiveUpload(call, Media.run("incoming/x").parentFile)
    try { return up to ctx(call, check) } catch (e: Throwable) { up.files.values.forEach { it.first.delete() }; throw e }
}
private suspend fun json(call: ApplicationCall, v: Any?) = call.respondText(js(v).toString(), ContentType.Application.Json)

fun Route.mediaRoutes() {
    raw(HttpMethod.Get, "videos/{id}/media") { call ->
        val v = ctx(call) { Db.video(id(), me) }
        sendFile(call, v.file, mime(v.file.name))
    }
    // HLS of an upload (see Media.hls), under the same rule as the media route.
    raw(HttpMethod.Get, "videos/{id}/hls/{path...}") { call ->
        val v = ctx(call) { Db.video(id(), me).takeIf { it.hls == "done" } ?: fail(404, "not_found", "No HLS for that video yet.") }
        val rel = call.parameters.getAll("path").orEmpty().takeIf { p -> p.none { it == ".." } }?.joinToString("/") ?: fail(404, "not_found", "No such file.")
        val f = File(Media.run, "hls/${v.id}/$rel").takeIf { it.isFile } ?: fail(404, "not_found", "No such file.")
        sendFile(call, f, mime(f.name))
    }
    raw(HttpMethod.Get, "videos/{id}/thumb") { call ->
        // Unpublished: the owner's only, unless a premiere of it is announced (its event shows this picture).
        val v = ctx(call) { Db.videos[id()]?.takeIf { v -> !v.deleted && Db.events.values.any { it.videoId == v.id && !it.cancelled } } ?: Db.video(id(), me) }
        val f = v.thumb ?: Media.run("images/auto-${v.id}.jpg").also { f ->
            if (!f.isFile) withContext(Dispatchers.IO) { Media.frame(v.file, minOf(1.0, v.length / 2), f) }
        }
        if (!f.isFile) fail(404, "not_found", "No thumbnail.")
        sendFile(call, f, mime(f.name))
    }
    raw(HttpMethod.Get, "my/videos/{id}/frame") { call ->
        val (v, t) = ctx(call) {
            val v = Db.video(id(), me)
            if (me != null && Db.owner(v) != me.id) fail(403, "not_owner", "That video isn't yours.")
            v to (q("t")?.toDoubleOrNull() ?: 0.0).coerceIn(0.0, maxOf(0.0, v.length - 0.05))
        }
        val f = Media.run("frames/${v.id}-${"%.2f".format(java.util.Locale.ROOT, t)}.jpg")
        if (!f.isFile && !withContext(Dispatchers.IO) { Media.frame(v.file, t, f) }) fail(404, "not_found", "No frame at that time.")
        sendFile(call, f, "image/jpeg")
    }
    raw(HttpMethod.Get, "videos/{id}/captions/{file}") { call ->
        val vtt = ctx(call) {
            val v = Db.video(id(), me); val lang = p("file")!!.removeSuffix(".vtt")
            v.extras?.captions?.firstOrNull { it.lang == lang }?.vtt ?: fail(404, "not_found", "No captions in that language.")
        }
        call.respondText(vtt, ContentType.parse("text/vtt; charset=utf-8"))
    }
    raw(HttpMethod.Get, "channels/{id}/live-thumb") { call ->
        val name = ctx(call) { Db.channel(id()).takeIf { Db.isLive(it) }?.let { Db.streamFile(it) } } ?: fail(404, "not_live", "That channel isn't live.")
        val f = withContext(Dispatchers.IO) { Media.liveFrame(name) } ?: fail(404, "not_found", "No live picture.")
        sendFile(call, f, "image/jpeg")
    }
    raw(HttpMethod.Get, "live/{id}/{file}") { call ->
        val file = call.parameters["file"]!!
        val name = ctx(call) {
            val c = Db.channel(id()); if (!Db.isLive(c)) fail(404, "not_live", "That channel isn't live.")
            if (file == "index.m3u8") Db.watched(c, call.request.header(HttpHeaders.Authorization) ?: call.request.origin.remoteAddress, me, platform())
            Db.streamFile(c)
        } ?: fail(404, "not_live", "That channel isn't live.")
        if (file == "index.m3u8") {
            call.respondText(Media.livePlaylist(name) ?: fail(404, "not_live", "No stream."), ContentType.parse("application/vnd.apple.mpegurl"))
        } else {
            val f = Media.segments[name]?.firstOrNull { it.first.name == file }?.first ?: fail(404, "not_found", "No such segment.")
            sendFile(call, f, "video/mp2t")
        }
    }

    // Upload: form fields title, description, aiDisclosure; the file in part "video".
    raw(HttpMethod.Post, "my/channels/{id}/videos") { call ->
        val up = received(call) { val c = Db.owned(user, id()); Db.needTerms(user); c }
        val c = up.second
        val (tmp, _) = up.first.files["video"] ?: up.first.files.values.firstOrNull() ?: fail(400, "invalid_video", "No video file was sent.")
        val info = withContext(Dispatchers.IO) { Media.probe(tmp) } ?: run { tmp.delete(); fail(400, "invalid_video", "That file isn't a video we can read.") }
        val title = up.first.fields["title"]?.trim().orEmpty()
        if (title.isEmpty() || title.length > 255) { tmp.delete(); fail(400, "invalid_title", "Titles need 1–255 characters.") }
        val out = ctx(call) {
            val id = Db.nextId()
            val f = Media.run("videos/$id.${tmp.extension.ifEmpty { "mp4" }}"); tmp.renameTo(f)
            val v = Video(id, c.id, title, up.first.fields["description"]?.trim().orEmpty().take(4096), f, Instant.now(),
                up.first.fields["aiDisclosure"]?.takeIf { it in setOf("none", "generated", "edited") } ?: "none")
            v.length = info.first; v.width = info.second; v.height = info.third
            v.extras = Db.seed.videoExtras.firstOrNull { it.title.equals(title, true) }
            Db.videos[id] = v
            Db.publish(v)
            @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
            GlobalScope.launch(Dispatchers.IO) { val q = Media.hls(v); lock.withLock { v.hls = if (q != null) "done" else "failed"; v.qualities = q.orEmpty() } }
            videoJ(v) + mapOf("state" to "published")
        }
        json(call, out)
    }
    // Thumbnail: one image part, "image".
    raw(HttpMethod.Post, "my/videos/{id}/thumbnail") { call ->
        val (up, v) = received(call) { Db.myVideo(user, id()) }
        val (tmp, _) = up.files["image"] ?: up.files.values.firstOrNull() ?: fail(400, "invalid_image", "No image was sent.")
        val ext = withContext(Dispatchers.IO) { Media.imageExt(tmp) } ?: run { tmp.delete(); fail(400, "invalid_image", "Thumbnails must be images.") }
        if (tmp.length() > THUMB_MAX) { tmp.delete(); fail(413, "too_large", "Thumbnails can be up to 8 MB.") }
        val out = ctx(call) {
            val f = Media.run("images/thumb-${v.id}-${v.thumbVersion + 1}.$ext")
            tmp.renameTo(f); v.thumb = f; v.thumbVersion++
            studioJ(v)
        }
        json(call, out)
    }
    // Avatar (the library screen's picture change): one image part, "image" -> {path, version}.
    raw(HttpMethod.Post, "me/avatar") { call ->
        val (up, u) = received(call) { user }
        val (tmp, type) = up.files["image"] ?: up.files.values.firstOrNull() ?: fail(400, "invalid_image", "No image was sent.")
        if (type?.startsWith("image/") != true || tmp.length() > THUMB_MAX) { tmp.delete(); fail(400, "invalid_image", "Pictures must be images up to 8 MB.") }
        val out = ctx(call) {
            val f = Media.run("images/avatar-${u.id}-${u.avatarVersion + 1}.${type.substringAfter('/').substringBefore(';').replace("jpeg", "jpg")}")
            tmp.renameTo(f); u.avatar = f.name; u.avatarVersion++
            mapOf("path" to "images/${f.name}", "version" to u.avatarVersion)
        }
        json(call, out)
    }
}
