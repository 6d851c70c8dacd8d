package co.bridador.streams.ui

import androidx.navigation.NavHostController
import co.bridador.streams.playback.PlayerHost

/**
 * A no-argument callback that runs expand with the captured host and navigation controller.
 */
internal class ExpandAction(
    val host: PlayerHost,
    val nav: NavHostController,
) : () -> Unit {

    override fun invoke() {
        expand(host, nav)
    }
}
