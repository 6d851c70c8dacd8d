package co.bridador.streams.ui.screens

import androidx.compose.ui.platform.UriHandler
import co.bridador.streams.data.repo.SleeplessRepository

private suspend fun openCommunityGuidelines(repo: SleeplessRepository, uri: UriHandler) {
    // With no guidelines URL nothing opens; a failing openUri is swallowed too.
    val url = repo.communityUrl { it.guidelinesUrl } ?: return
    runCatching { uri.openUri(url) }
}
