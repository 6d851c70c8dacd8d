package co.bridador.streams.data

/**
 * What a report is about: its type and id, a label to show, and optional context.
 */
data class ReportTarget(
    val type: String,
    val id: String,
    val label: String,            // what the user is reporting, shown back to them
    val channelLoc: String? = null,
    val username: String? = null,
    val context: String? = null,
)
