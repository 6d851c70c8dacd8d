/*
 * The report dialog is exactly one of editing, sending, done with a message, or unavailable.
 */
package co.bridador.streams.ui.screens

/** Report dialog sub-state. */
sealed interface ReportUi {
    data object Editing : ReportUi
    data object Sending : ReportUi
    data class Done(val message: String) : ReportUi
    data object Unavailable : ReportUi
}
