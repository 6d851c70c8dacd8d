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
 * Carries every value drawerContent needs, so the drawer body runs with only a composer and
 * changed value.
 */
class DrawerContentLambda(
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val drawer: DrawerState,
    val repo: SleeplessRepository,
    val nav: NavHostController,
    val thirdFlag: Boolean,
    val scope: CoroutineScope,
    val host: PlayerHost,
    val fourthFlag: Boolean,
    val fifthFlag: Boolean,
    val sixthFlag: Boolean,
    val callback: () -> Unit,
    val snackbar: SnackbarHostState,
    val seventhFlag: Boolean,
    val firstState: MutableState<Boolean>,
    val hideOnScroll: SleeplessRootHideOnScroll,
    val secondState: MutableState<Boolean>,
    val thirdState: MutableState<Boolean>,
    val fourthState: MutableState<Boolean>,
) : (Composer, Int) -> Any? {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // Seven Booleans and four MutableState<Boolean> fields share types; this order must match
        // drawerContent's parameters, since a swap still compiles.
        return drawerContent(firstFlag, secondFlag, drawer, repo, nav, thirdFlag, scope, host, fourthFlag, fifthFlag, sixthFlag, callback, snackbar, seventhFlag, firstState, hideOnScroll, secondState, thirdState, fourthState, composer, changed)
    }
}
