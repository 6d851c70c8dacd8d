package co.bridador.streams.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import co.bridador.streams.playback.PlayerHost

/**
 * Defers playerContent until a composer and changed value are supplied.
 */
class PlayerContentLambda(
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val host: PlayerHost,
    val thirdFlag: Boolean,
    val nav: NavHostController,
    val state: MutableState<Boolean>,
) : (Composer, Int) -> Any? {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // The flags share one type, so reordering these fields swaps them without a compile error.
        return playerContent(firstFlag, secondFlag, host, thirdFlag, nav, state, composer, changed)
    }
}
