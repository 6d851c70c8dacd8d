package co.bridador.streams.ui

import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.download.DownloadSync
import co.bridador.streams.platform.PlatformServices
import co.bridador.streams.platform.epochMillis
import kotlinx.coroutines.delay

// While logged in, revalidate saved downloads every six hours.
internal suspend fun revalidateDownloads(loggedIn: Boolean, platform: PlatformServices, repo: SleeplessRepository) {
    if (!loggedIn || !platform.downloads.supported) return
    while (true) {
        // A failed pass is swallowed so the loop keeps running; the next try comes after 6 ×
        // 3,600,000 = 21,600,000 ms.
        runCatching { DownloadSync.revalidate(repo, platform.downloads, epochMillis()) }
        delay(6 * 3_600_000L)
    }
}
