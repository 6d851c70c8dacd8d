package co.bridador.streams.ui.screens

import co.bridador.streams.data.repo.SleeplessRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Fetch lists + current memberships in parallel → the sheet's Ready state. */
internal suspend fun CoroutineScope.loadSheetReady(
    repo: SleeplessRepository,
    videoId: Int,
): SheetState.Ready = coroutineScope {
    // Both fetches start before either await. If one fails, coroutineScope cancels the other and
    // rethrows.
    val lists = async { loadWatchLists(repo) }
    val saved = async { loadWatchListIds(repo, videoId) }
    SheetState.Ready(lists.await(), saved.await())
}
