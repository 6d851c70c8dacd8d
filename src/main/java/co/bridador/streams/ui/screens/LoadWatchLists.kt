package co.bridador.streams.ui.screens

import co.bridador.streams.data.model.WatchList
import co.bridador.streams.data.repo.SleeplessRepository

/**
 * Suspends. Exceptions from repo.watchLists propagate to the caller unchanged.
 */
internal suspend fun loadWatchLists(repo: SleeplessRepository): List<WatchList> = repo.watchLists()
