package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.download.VideoDownloader
import kotlinx.coroutines.CoroutineScope

// Column content of the download card; passes the captured values on to the content composable.
class DownloadUiExternalSyntheticLambda20(
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val downloader: VideoDownloader,
    val flags: Int,
    val state: MutableState<*>,
    val scope: CoroutineScope,
    val repository: SleeplessRepository
) : (ColumnScope, Composer, Int) -> Any? {

    /**
     * Argument order must match downloadSettingsContent; firstAction and secondAction share a
     * type, so swapping them still compiles.
     */
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int): Any? {
        // Both the result and the changed flags are passed through unaltered.
        return downloadSettingsContent(firstAction, secondAction, downloader, flags, state, scope, repository, columnScope, composer, changed)
    }
}
