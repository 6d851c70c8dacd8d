package co.bridador.streams.ui.screens

import androidx.navigation.NavHostController
import co.bridador.streams.data.ReportTarget

/**
 * Navigation plus the report and notice callbacks, bundled so a card menu
 * gets them as one parameter.
 */
class CardMenuHost(
    val nav: NavHostController,
    val report: (ReportTarget) -> Unit,
    val notice: (String) -> Unit,
)
