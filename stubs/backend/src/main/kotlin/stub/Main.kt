// Stand-in for the app's backend (local runs and tests only): startup, the request plumbing, media
// and the BOSH pass-through to the real XMPP server (prosody).
package stub

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.contentType
import io.ktor.server.request.header
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondOutputStream
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.*
import java.io.File
import java.io.RandomAccessFile
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit

const val API = "/api/mobile/v1"

class Config(
    val port: Int, val seedFile: File, val data: File,
    val bosh: String, val xmppDomain: String, val prosodyConfig: String?,
)

lateinit var cfg: Config
val lock = Mutex()

fun main(args: Array<String>) {
    val a = args.toList().chunked(2).filter { it.size == 2 }.associate { it[0].removePrefix("--") to it[1] }
    val seed = File(a["seed"] ?: "seed.json")
    cfg = Config(
        port = a["port"]?.toInt() ?: 8077,
        seedFile = seed,
        data = File(a["data"] ?: "${System.getProperty("java.io.tmpdir")}/stub-backend-data").apply { mkdirs() },
        bosh = a["bosh"] ?: "http://127.0.0.1:5280/http-bind",
        xmppDomain = a["xmpp-domain"] ?: "localhost",
        prosodyConfig = a["prosody-config"],
    )
    Db.load(Json.decodeFromString(Seed.serializer(), seed.readText()))
    Media.prepare()
    Db.startTicker()
    embeddedServer(CIO, port = cfg.port, host = "127.0.0.1") {
        install(StatusPages) {
            exception<ApiError> { call, e -> call.respondText(e.json(), ContentType.Application.Json, e.status) }
            exception<io.ktor.server.plugins.BadRequestException> { call, e -> call.respondText(err("invalid", e.message), ContentType.Application.Json, HttpStatusCode.BadRequest) }
            exception<io.ktor.server.plugins.UnsupportedMediaTypeException> { call, e -> call.respondText(err("invalid", e.message), ContentType.Application.Json, HttpStatusCode.UnsupportedMediaType) }
            exception<Throwable> { call, e ->
                e.printStackTrace()
                call.respondText(err(null, e.message ?: "server error"), ContentType.Application.Json, HttpStatusCode.InternalServerError)
            }
        }
        routing {
            route(API) { viewerRoutes(); creatorRoutes(); mediaRoutes() }
            get("/images/{file}") {
                val name = call.parameters["file"]!!.takeIf { !it.contains("..") } ?: throw ApiError(404, "not_found", "No such image.")
                val f = listOf(Media.run, Media.gen).map { File(it, "images/$name") }.firstOrNull { it.isFile } ?: throw ApiError(404, "not_found", "No such image.")
                sendFile(call, f, mime(f.name))
            }
            get("/app/{file}") {
                val f = Db.releaseFile()?.takeIf { it.name == call.parameters["file"] } ?: throw ApiError(404, "not_found", "That release file isn't on this server.")
                sendFile(call, f, "application/vnd.android.package-archive")
            }
            post("/xmpp") { boshProxy(call) }
            post("/stub/qr") { stubQr(call) }
        }
    }.start(wait = true)
}

// ---- errors (the client reads "code" and a message from "error") ----

class ApiError(val st: Int, val code: String?, val msg: String?) : Exception(msg) {
    val status get() = HttpStatusCode.fromValue(st)
    fun json() = err(code, msg)
}

fun err(code: String?, msg: String?) = js(mapOf("code" to code, "error" to msg)).toString()
fun fail(status: Int, code: String?, msg: String? = null): Nothing = throw ApiError(status, code, msg)

// ---- JSON ----

fun iso(i: Instant): String = i.truncatedTo(ChronoUnit.SECONDS).toString()

/** Kotlin values to JSON; null map entries are left out (the client decodes absent keys as defaults). */
fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Instant -> JsonPrimitive(iso(v))
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map { js(it) })
    else -> JsonPrimitive(v.toString())
}

val OK = mapOf("success" to true)

// ---- request context ----

class Ctx(val call: ApplicationCall, val body: JsonObject, val me: User?) {
    /** Site base as the caller reached it, so every absolute URL points back at this host. */
    val base: String = "http://" + (call.request.header(HttpHeaders.Host) ?: "127.0.0.1:${cfg.port}")
    val api get() = base + API
    val user: User get() = me ?: fail(401, "unauthorized")
    fun p(name: String) = call.parameters[name]
    fun id(name: String = "id"): Int = p(name)?.toIntOrNull() ?: fail(404, "not_found", "Not found.")
    fun q(name: String) = call.request.queryParameters[name]
    fun qi(name: String, def: Int) = q(name)?.toIntOrNull() ?: def
    fun has(k: String) = body[k] != null && body[k] !is JsonNull
    fun s(k: String): String? = (body[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    fun i(k: String): Int? = (body[k] as? JsonPrimitive)?.intOrNull
    fun d(k: String): Double? = (body[k] as? JsonPrimitive)?.doubleOrNull
    fun b(k: String): Boolean? = (body[k] as? JsonPrimitive)?.booleanOrNull
    fun list(k: String): List<JsonElement>? = body[k] as? JsonArray
    fun abs(path: String?) = when {
        path == null -> null
        path.startsWith("http://") || path.startsWith("https://") -> path
        else -> base + "/" + path.trimStart('/')
    }
    fun img(file: String?) = file?.let { "$base/images/$it" }
}

suspend fun readBody(call: ApplicationCall): JsonObject {
    val m = call.request.httpMethod
    if (m == HttpMethod.Get || m == HttpMethod.Delete && call.request.header(HttpHeaders.ContentLength).isNullOrEmpty()) return JsonObject(emptyMap())
    if (call.request.contentType().match(ContentType.MultiPart.Any)) return JsonObject(emptyMap())
    val text = call.receiveText()
    if (text.isBlank()) return JsonObject(emptyMap())
    return runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: fail(400, "invalid_json", "The request body isn't valid JSON.")
}

fun userOf(call: ApplicationCall): User? =
    call.request.header(HttpHeaders.Authorization)?.takeIf { it.startsWith("Bearer ", true) }
        ?.substring(7)?.trim()?.let { Db.tokens[it] }?.let { Db.users[it] }

/** A JSON route: the body is parsed, the handler runs under the state lock, its result is sent as JSON. */
fun Route.api(method: HttpMethod, path: String, h: Ctx.() -> Any?) {
    route(path, method) {
        handle {
            val body = readBody(call)
            val out = lock.withLock { val c = Ctx(call, body, userOf(call)); js(c.h()) }
            call.respondText(out.toString(), ContentType.Application.Json)
        }
    }
}
fun Route.GET(path: String, h: Ctx.() -> Any?) = api(HttpMethod.Get, path, h)
fun Route.POST(path: String, h: Ctx.() -> Any?) = api(HttpMethod.Post, path, h)
fun Route.PUT(path: String, h: Ctx.() -> Any?) = api(HttpMethod.Put, path, h)
fun Route.PATCH(path: String, h: Ctx.() -> Any?) = api(HttpMethod.Patch, path, h)
fun Route.DELETE(path: String, h: Ctx.() -> Any?) = api(HttpMethod.Delete, path, h)

/** Multipart: text fields, and the file parts saved to disk (name -> (file, content type)). */
class Upload(val fields: Map<String, String>, val files: Map<String, Pair<File, String?>>)

suspend fun receiveUpload(call: ApplicationCall, dir: File): Upload {
    dir.mkdirs()
    val fields = HashMap<String, String>(); val files = HashMap<String, Pair<File, String?>>()
    call.receiveMultipart(formFieldLimit = 8L shl 30).forEachPart { part ->
        val name = part.name ?: ""
        when (part) {
            is PartData.FormItem -> fields[name] = part.value
            is PartData.FileItem -> {
                val ext = (part.originalFileName ?: "").substringAfterLast('.', "bin").lowercase().take(5)
                val f = File.createTempFile("up-", ".$ext", dir)
                withContext(Dispatchers.IO) {
                    f.outputStream().use { out -> part.provider().toInputStream().use { it.copyTo(out) } }
                }
                files[name] = f to part.contentType?.toString()
            }
            else -> {}
        }
        part.dispose()
    }
    return Upload(fields, files)
}

/** A suspend route for uploads/media: [h] gets the caller and returns what to send. */
fun Route.raw(method: HttpMethod, path: String, h: suspend (ApplicationCall) -> Unit) {
    route(path, method) { handle { h(call) } }
}

fun mime(name: String) = when (name.substringAfterLast('.').lowercase()) {
    "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "webp" -> "image/webp"; "gif" -> "image/gif"
    "mp4", "m4v" -> "video/mp4"; "mov" -> "video/quicktime"; "webm" -> "video/webm"; "mkv" -> "video/x-matroska"
    "ts" -> "video/mp2t"; "vtt" -> "text/vtt"; "m3u8" -> "application/vnd.apple.mpegurl"
    else -> "application/octet-stream"
}

/** Sends a file with byte ranges (206 for a Range request), as players and downloaders expect. */
suspend fun sendFile(call: ApplicationCall, f: File, type: String) {
    val len = f.length()
    call.response.header(HttpHeaders.AcceptRanges, "bytes")
    val range = call.request.header(HttpHeaders.Range)?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
    var from = 0L; var to = len - 1
    if (range != null) {
        val (a, b) = range.destructured
        if (a.isEmpty() && b.isNotEmpty()) { from = maxOf(0, len - b.toLong()) }
        else { from = a.toLongOrNull() ?: 0; if (b.isNotEmpty()) to = minOf(b.toLong(), len - 1) }
        if (from >= len || from > to) {
            call.response.header(HttpHeaders.ContentRange, "bytes */$len")
            call.respondBytes(ByteArray(0), ContentType.parse(type), HttpStatusCode.RequestedRangeNotSatisfiable)
            return
        }
        call.response.header(HttpHeaders.ContentRange, "bytes $from-$to/$len")
    }
    val count = to - from + 1
    val status = if (range != null) HttpStatusCode.PartialContent else HttpStatusCode.OK
    if (call.request.httpMethod == HttpMethod.Head) { call.response.header(HttpHeaders.ContentLength, count.toString()); call.respond(status); return }
    call.respondOutputStream(ContentType.parse(type), status, count) {
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(from); val buf = ByteArray(64 * 1024); var left = count
            while (left > 0) { val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt()); if (n < 0) break; write(buf, 0, n); left -= n }
        }
    }
}

// ---- chat: the client's BOSH path is passed through to prosody's BOSH endpoint ----

private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()

suspend fun boshProxy(call: ApplicationCall) {
    val body = call.receiveText()
    val resp = runCatching {
        withContext(Dispatchers.IO) {
            http.send(
                HttpRequest.newBuilder(URI(cfg.bosh)).timeout(Duration.ofSeconds(70))
                    .header("Content-Type", "text/xml; charset=utf-8").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString(),
            )
        }
    }.getOrNull()
    if (resp == null) {
        call.respondText("<body type='terminate' condition='remote-connection-failed' xmlns='http://jabber.org/protocol/httpbind'/>",
            ContentType.parse("text/xml; charset=utf-8"), HttpStatusCode.ServiceUnavailable)
        return
    }
    call.respondText(resp.body(), ContentType.parse("text/xml; charset=utf-8"), HttpStatusCode.fromValue(resp.statusCode()))
}

/** Stand-in only: mints a QR sign-in code as the website does. With a user's email/username and
 *  password (JSON or query) the code signs that user in; without, it waits for an app to approve it. */
suspend fun stubQr(call: ApplicationCall) {
    val body = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
    fun arg(k: String) = call.request.queryParameters[k] ?: (body[k] as? JsonPrimitive)?.contentOrNull
    val out = lock.withLock {
        val login = arg("email") ?: arg("username")
        val u = login?.let { l ->
            Db.users.values.firstOrNull { (it.email.equals(l, true) || it.username.equals(l, true)) && it.password == arg("password") }
                ?: fail(401, "invalid_credentials", "That email and password don't match.")
        } ?: userOf(call)
        val ttl = arg("ttl")?.toLongOrNull() ?: 300
        val q = Db.newQr(u?.id, ttl)
        val host = "http://" + (call.request.header(HttpHeaders.Host) ?: "127.0.0.1:${cfg.port}")
        mapOf("code" to q.code, "url" to "sleeplessstreams://applogin?code=${q.code}&host=${java.net.URLEncoder.encode(host, "UTF-8")}",
            "expiresAt" to q.expires, "userId" to u?.id)
    }
    call.respondText(js(out).toString(), ContentType.Application.Json)
}
