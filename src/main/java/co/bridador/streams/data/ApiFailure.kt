/*
 * Holds status, server code and message parsed from an HTTP failure.
 */
package co.bridador.streams.data

data class ApiFailure(
    val status: Int?,
    val code: String?,
    val message: String?,
)
