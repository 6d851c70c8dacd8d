package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Resultado de la suscripción: si estoy suscrito y cuántos suscriptores hay.
 * JSON: `{ subscribed: bool, subscribers: number }`.
 */
@Serializable
data class CardSubscribeResult(
    val subscribed: Boolean = false,
    val subscribers: Int = 0,
)
