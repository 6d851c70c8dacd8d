package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Community-safety metadata. Every field has a default, so a payload
 * missing any of them still deserializes.
 *
 * - [guidelinesUrl]: community-guidelines document.
 * - [termsUrl] / [privacyUrl]: legal-document URLs.
 * - [contactEmail] / [contactFormUrl]: contact channels.
 * - [responseHours]: expected response time in hours.
 * - [reasons]: the report categories.
 */
@Serializable
data class CommunityInfo(
    val termsVersion: String = "",
    val guidelinesUrl: String? = null,
    val contactUrl: String? = null,
    val contactEmail: String? = null,
    val contactFormUrl: String? = null,
    val deleteAccountUrl: String? = null,
    val privacyUrl: String? = null,
    val termsUrl: String? = null,
    val responseHours: Int = 24,
    val reasons: List<ReportReason> = emptyList()
)
