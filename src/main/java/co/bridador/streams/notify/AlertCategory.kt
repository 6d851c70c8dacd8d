package co.bridador.streams.notify

/**
 * Alert categories. Each category maps to its own Android NotificationChannel,
 * so users can mute "Comments" without muting "New videos". [wire] is the
 * category's string key.
 */
enum class AlertCategory(val wire: String) {
    /** Followed channel went live. Highest urgency. */
    LIVE("live"),

    /** Followed channel published a new video or clip. */
    UPLOADS("uploads"),

    /** Someone commented / mentioned the user on their content. */
    COMMENTS("comments"),

    /** Catch-all activity: subscribers, likes, processing notices. */
    ACTIVITY("activity"),
    ;

    companion object {
        /**
         * A null or unrecognised key yields null instead of throwing, so each caller chooses its
         * own fallback category.
         */
        fun fromWire(v: String?): AlertCategory? = entries.firstOrNull { it.wire == v }
    }
}
