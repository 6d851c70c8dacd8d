package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.CoroutineScope

/** Passes the content padding and the captured screen state on to the `HistoryScreen` body. */
private class HistoryScreenLambda1(
    private val scope: CoroutineScope,
    private val repository: SleeplessRepository,
    private val listState: LazyListState,
    private val controller: NavHostController,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val snackbar: SnackbarHostState
) : Function3<PaddingValues, Composer, Int, Unit> {
    /**
     * p1 is the content padding; p2 and p3 are the composer and its change flags, forwarded
     * untouched so the body composes inside this lambda's group.
     */
    override fun invoke(p1: PaddingValues, p2: Composer, p3: Int) {
        // The argument order must match historyScreen's parameter list exactly, because all six
        // MutableState slots share one type and a swap would still compile.
        historyScreen(
            scope,
            repository,
            listState,
            controller,
            state1,
            state2,
            state3,
            state4,
            state5,
            state6,
            snackbar,
            p1,
            p2,
            p3
        )
    }
}
