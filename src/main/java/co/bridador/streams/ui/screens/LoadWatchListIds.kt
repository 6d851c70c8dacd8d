package co.bridador.streams.ui.screens

import co.bridador.streams.data.repo.SleeplessRepository

/**
 * Returned ids are matched against WatchList.id to mark rows as saved.
 */
internal suspend fun loadWatchListIds(repo: SleeplessRepository, videoId: Int): Set<Int> = repo.videoWatchLists(videoId)
