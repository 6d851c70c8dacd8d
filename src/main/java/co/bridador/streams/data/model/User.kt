/*
 * Holds a serializable user record whose avatar is read from and written to the pictureLocation
 * key.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only id and username; other fields default to null or false.
 */
@Serializable
data class User(
    val id: Int,
    val username: String,
    @SerialName("pictureLocation")
    val avatar: String? = null,
    val email: String? = null,
    val over18: Boolean = false
)
