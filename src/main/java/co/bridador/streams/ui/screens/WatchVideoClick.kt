package co.bridador.streams.ui.screens

import androidx.navigation.NavHostController
import co.bridador.streams.data.model.HistoryItem
import co.bridador.streams.ui.nav.Dest

/** Click handler for a watch-history row — opens the watch screen for the entry's video. */
internal class WatchVideoClick(
    private val nav: NavHostController,
    private val item: HistoryItem
) : () -> Unit {
    override fun invoke() {
        // The route is built from the entry's video id, not the history entry itself.
        nav.navigate(Dest.watchVideo(item.video.id))
    }
}
