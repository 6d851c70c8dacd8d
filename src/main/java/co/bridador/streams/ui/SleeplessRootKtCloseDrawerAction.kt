package co.bridador.streams.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps closeDrawer with its scope and drawer as a no-argument callback.
 */
internal class CloseDrawerAction(
    val scope: CoroutineScope,
    val drawer: DrawerState,
) : () -> Unit {

    override fun invoke() {
        closeDrawer(scope, drawer)
    }
}
