/*
 * Thrown for non-2xx responses, keeping status, reason phrase and raw body.
 */
package co.bridador.streams.data

class ApiHttpException(
    val status: Int,
    val reason: String = "",
    val body: String? = null,
) : Exception("HTTP $status ${reason}".trim())
