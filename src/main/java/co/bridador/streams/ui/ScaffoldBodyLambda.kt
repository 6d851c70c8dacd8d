package co.bridador.streams.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composer
import androidx.navigation.NavHostController
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.playback.PlayerHost
import kotlinx.coroutines.CoroutineScope

/**
 * Defers scaffoldBody until the scaffold supplies its padding, composer and changed value.
 */
class ScaffoldBodyLambda(
    val nav: NavHostController,
    val repo: SleeplessRepository,
    val firstFlag: Boolean,
    val hideOnScroll: SleeplessRootHideOnScroll,
    val secondFlag: Boolean,
    val host: PlayerHost,
    val drawer: DrawerState,
    val scope: CoroutineScope,
) : (PaddingValues, Composer, Int) -> Any? {

    override fun invoke(padding: PaddingValues, composer: Composer, changed: Int): Any? {
        // The flags share one type, so field order must match scaffoldBody's parameters; a swap
        // still compiles.
        return scaffoldBody(nav, repo, firstFlag, hideOnScroll, secondFlag, host, drawer, scope, padding, composer, changed)
    }
}
