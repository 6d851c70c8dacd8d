package co.bridador.streams.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.playback.PlayerHost
import kotlinx.coroutines.CoroutineScope

/**
 * Defers scaffoldContent until a composer and changed value are supplied, keeping the player host,
 * navigation, drawer and snackbar state.
 */
class ScaffoldContentLambda(
    val host: PlayerHost,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val nav: NavHostController,
    val scope: CoroutineScope,
    val repo: SleeplessRepository,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val fifthFlag: Boolean,
    val drawer: DrawerState,
    val callback: () -> Unit,
    val snackbar: SnackbarHostState,
    val sixthFlag: Boolean,
    val seventhFlag: Boolean,
    val state: MutableState<Boolean>,
    val hideOnScroll: SleeplessRootHideOnScroll,
) : (Composer, Int) -> Any? {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // Seven Booleans share one type, so this order must match scaffoldContent's parameters
        // exactly.
        return scaffoldContent(host, firstFlag, secondFlag, nav, scope, repo, thirdFlag, fourthFlag, fifthFlag, drawer, callback, snackbar, sixthFlag, seventhFlag, state, hideOnScroll, composer, changed)
    }
}
