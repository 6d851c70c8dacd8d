package co.bridador.streams.data

import co.bridador.streams.data.model.CommunityInfo
import co.bridador.streams.data.model.ReportReason

/**
 * Moderation helpers: fallback community info, report reasons and user-facing messages.
 */
object Moderation {
    /** Terms version used when the hub told us nothing. */
    const val FALLBACK_TERMS_VERSION = "2026-11-09"

    /** The response time promised to the reporter, in hours. */
    const val RESPONSE_HOURS = 24

    /** Note length cap. */
    const val MAX_NOTE = 1000

    /**
     * The default report reasons with labels, used when no reasons were provided.
     */
    val DEFAULT_REASONS = listOf(
        ReportReason("spam", "Spam or scam"),
        ReportReason("harassment", "Harassment or bullying"),
        ReportReason("hate", "Hate speech or slurs"),
        ReportReason("sexual", "Sexual or explicit content"),
        ReportReason("violence", "Violence or threats"),
        ReportReason("self_harm", "Self-harm or suicide"),
        ReportReason("minor_safety", "Child safety"),
        ReportReason("illegal", "Illegal activity"),
        ReportReason("impersonation", "Impersonation"),
        ReportReason("copyright", "Copyright or stolen content"),
        // Adult content that isn't marked 18+.
        ReportReason("mislabeled_18", "Adult content not marked 18+"),
        ReportReason("other", "Something else"),
    )

    /** Everything the community screen needs when the community info couldn't be loaded. */
    fun fallbackCommunity(): CommunityInfo = CommunityInfo(
        termsVersion = FALLBACK_TERMS_VERSION,
        guidelinesUrl = "https://vendor.example/terms/",
        contactUrl = "https://vendor.example/contact-us/",
        contactEmail = null,
        contactFormUrl = "https://vendor.example/contact-us/",
        deleteAccountUrl = "/settings/user",
        privacyUrl = "https://vendor.example/privacy/",
        termsUrl = "https://vendor.example/terms/",
        responseHours = RESPONSE_HOURS,
        reasons = DEFAULT_REASONS,
    )

    /**
     * Fills any gaps the hub didn't answer, so callers get a complete model without re-checking every field.
     * A blank version falls back too.
     */
    fun complete(info: CommunityInfo): CommunityInfo {
        // The fallback supplies every default. Only null URLs, a blank version and an empty reason
        // list are replaced from it.
        val d = fallbackCommunity()
        // copy keeps every field not listed, so contactEmail and responseHours pass through from
        // info unchanged, whatever the hub sent.
        return info.copy(
            termsVersion = info.termsVersion.ifBlank { d.termsVersion },
            guidelinesUrl = info.guidelinesUrl ?: d.guidelinesUrl,
            contactUrl = info.contactUrl ?: d.contactUrl,
            contactFormUrl = info.contactFormUrl ?: d.contactFormUrl,
            deleteAccountUrl = info.deleteAccountUrl ?: d.deleteAccountUrl,
            privacyUrl = info.privacyUrl ?: d.privacyUrl,
            termsUrl = info.termsUrl ?: d.termsUrl,
            reasons = info.reasons.ifEmpty { d.reasons },
        )
    }

    /** Human words for the hub's decline codes. Null for an unknown or missing code. */
    fun messageFor(code: String?): String? = when (code) {
        "rate_limited" -> "You've sent a lot of reports today. Try again tomorrow."
        "filtered" -> "That contains language the Community Guidelines don't allow. Edit it and try again."
        "terms_required" -> "Accept the Community Guidelines first."
        "blocked" -> "You can't comment here."
        "self" -> "You can't do that to your own account or content."
        "stale_version" -> "The Community Guidelines changed. Read them again and accept."
        "block_limit" -> "Your block list is full."
        else -> null
    }

    /** What we tell the reporter after a report. */
    fun reportThanks(duplicate: Boolean, hours: Int): String =
        if (duplicate) "You already reported this. Staff will look at it."
        else "Thanks. Staff review every report within $hours hours."
}
