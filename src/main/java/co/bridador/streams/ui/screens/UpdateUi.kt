/*
 * Closed set of update-check states: Available carries the found LatestApp and Error carries its
 * message, while the other four carry no data.
 */
package co.bridador.streams.ui.screens

import co.bridador.streams.data.model.LatestApp

sealed interface UpdateUi {
    data object Idle : UpdateUi
    data object Checking : UpdateUi
    data object Current : UpdateUi
    data object Downloading : UpdateUi
    data class Available(val latest: LatestApp) : UpdateUi
    data class Error(val message: String) : UpdateUi
}
