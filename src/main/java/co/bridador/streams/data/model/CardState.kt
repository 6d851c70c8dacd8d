package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Per-card state carried on each card. Every field is optional and decodes to its default when
 * absent.
 */
@Serializable
data class CardState(
    /** The kind of resource the card shows. */
    val kind: String = "video",
    /** The resource id; 0 when unknown. */
    val id: Int = 0,
    /** Whether the resource is live. */
    val live: Boolean = true,
    val liked: Boolean = false,
    val likes: Int = 0,
    /** Whether this viewer has saved the resource. */
    val saved: Boolean = false,
    val channelId: Int = 0,
    val subscribed: Boolean = false,
    /** Whether the viewer owns the card's resource. */
    val own: Boolean = false,
    /** The card creator's account id. */
    val ownerId: Int? = null,
    /** The card creator's display name. */
    val ownerName: String? = null,

    /** The topic the card belongs to, if any. */
    val topicId: Int? = null,
    val topicName: String? = null,

    /** The resource's deep link, if any. */
    val link: String? = null,
)
