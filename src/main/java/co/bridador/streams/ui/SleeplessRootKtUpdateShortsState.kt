package co.bridador.streams.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import co.bridador.streams.ui.nav.Dest

/**
 * Re-shows the bar on every call; a null entry or route reaches Dest.isShorts as null.
 */
internal fun updateShortsState(barVisible: MutableState<Boolean>, entryState: State<NavBackStackEntry?>, shortsShowing: MutableState<Boolean>) {
    barVisible.value = true
    shortsShowing.value = Dest.isShorts(entryState.value?.destination?.route)
}
