/*
 * A closed set of request states; being sealed, any exhaustive when over ReqState must handle all
 * five cases.
 */
package co.bridador.streams.ui.screens

import co.bridador.streams.data.model.DownloadItem
import co.bridador.streams.data.model.Video

internal sealed interface ReqState {
    data object Loading : ReqState

    data class Choose(
        val video: Video,
        val ladder: List<Int>,
    ) : ReqState

    data class Have(
        val item: DownloadItem,
    ) : ReqState

    /**
     * Started and Failed each carry only a message string, so they are told apart by type alone.
     */
    data class Started(
        val message: String,
    ) : ReqState

    data class Failed(
        val message: String,
    ) : ReqState
}
