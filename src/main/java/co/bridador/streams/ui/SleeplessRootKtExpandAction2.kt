package co.bridador.streams.ui

import androidx.navigation.NavHostController
import co.bridador.streams.playback.PlayerHost

/**
 * Behaves the same as ExpandAction; both call expand(host, nav).
 */
internal class ExpandAction2(
    val host: PlayerHost,
    val nav: NavHostController,
) : () -> Unit {

    override fun invoke() {
        expand(host, nav)
    }
}
