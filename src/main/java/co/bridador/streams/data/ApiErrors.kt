/*
 * Turns throwables into a status, a server code and text for the user. parse reads code and
 * message from an ApiHttpException's JSON body through fieldsFromBody. message picks its text in
 * this order: the server's message, then Moderation text for the code, then fixed text for known
 * codes, then text for the HTTP status. Failing those, it uses an I/O notice or the exception's
 * own message.
 */
package co.bridador.streams.data

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object ApiErrors {
    /**
     * Order matters: the first key with a non-empty string wins, so {"message":"a","error":"b"}
     * yields "b".
     */
    private val MESSAGE_KEYS = listOf("error", "message", "detail", "msg", "description")

    fun status(t: Throwable): Int? = (t as? ApiHttpException)?.status

    fun parse(t: Throwable): ApiFailure {
        // Non-HTTP throwables give an all-null failure.
        if (t !is ApiHttpException) return ApiFailure(null, null, null)
        val (code, msg) = fieldsFromBody(t.body)
        return ApiFailure(t.status, code, msg)
    }

    fun code(t: Throwable): String? = parse(t).code

    fun isRouteMissing(t: Throwable): Boolean {
        val f = parse(t)
        // A 404 with no code counts as a missing route; a 404 body with {"code":"not_found"} does
        // not.
        return f.status == 404 && f.code == null
    }

    fun isNotFound(t: Throwable): Boolean = status(t) == 404

    fun fieldsFromBody(body: String?): Pair<String?, String?> {
        // A null or blank body gives both null, and so does JSON that isn't an object or fails to
        // parse.
        if (body.isNullOrBlank()) return null to null
        return runCatching {
            val obj = ApiClient.json.parseToJsonElement(body) as? JsonObject ?: return@runCatching null to null
            val message = MESSAGE_KEYS.firstNotNullOfOrNull { key -> obj.stringField(key) }
            // The code comes only from the "code" key, separately from the message keys.
            obj.stringField("code") to message
        }.getOrDefault(null to null)
    }

    private fun JsonObject.stringField(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf { it.isNotEmpty() }

    fun messageFromBody(body: String?): String? = fieldsFromBody(body).second

    fun message(t: Throwable, fallback: String = "Something went wrong. Try again."): String {
        if (t is ApiHttpException) {
            val f = parse(t)
            // The server's own message wins over every mapping below.
            f.message?.let { return it }

            Moderation.messageFor(f.code)?.let { return it }
            when (f.code) {
                "item_limit" -> return "That list is full."
                "invalid_video" -> return "That video isn't available."
                "video_not_found" -> return "That video isn't available."
                "duplicate_name" -> return "You already have a list with that name."
                "invalid_name" -> return "Names need 1\u201380 characters."
                "list_limit" -> return "You've reached the limit of 50 lists."
                "not_found" -> return "That list doesn't exist any more."
            }

            // Reached only when no message or known code matched; 401 and 403 both read as an
            // expired session.
            return when (t.status) {
                403 -> "Your session expired. Sign in again."
                404 -> "That isn't on this server."
                409 -> "That clashes with an existing list."
                400 -> "That isn't valid."
                401 -> "Your session expired. Sign in again."
                in 500..599 -> "The server had a problem. Try again in a moment."
                else -> fallback
            }
        }
        // Checked only for non-HTTP failures, such as connection errors.
        if (t is IOException) return "Can't reach the server. Check your connection."
        // Otherwise the exception's own message, or the fallback when it is null or blank.
        return t.message?.takeIf { it.isNotBlank() } ?: fallback
    }
}
