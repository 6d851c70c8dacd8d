/*
 * Carries an email and password as a serializable login payload.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
