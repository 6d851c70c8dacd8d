package co.bridador.streams.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import co.bridador.streams.data.repo.SleeplessRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds back an action while the terms still need to be shown, parking it in [pending].
 */
class TermsGate(
    private val repo: SleeplessRepository,
    private val scope: CoroutineScope,
) {
    internal var pending by mutableStateOf<(() -> Unit)?>(null)
    internal var checking by mutableStateOf(false)

    /**
     * Runs [action] right away when the terms aren't needed, otherwise parks it in [pending].
     * A failed check counts as needing the terms. Ignored while a check is already running.
     */
    fun require(action: () -> Unit) {
        // A second call during a check is dropped, so its action never runs.
        if (checking) return
        checking = true
        scope.launch {
            // A check that throws counts as needed, so the action waits instead of running.
            val needed = runCatching { repo.needsTerms() }.getOrDefault(true)
            // Cleared before acting, so the action itself may call require again.
            checking = false
            if (needed) pending = action else action()
        }
    }

    /** Resets the repository's terms state and parks [action] in [pending]. */
    fun requireAgain(action: () -> Unit) {
        repo.invalidateTerms()
        // Parked at once, with no check, unlike require.
        pending = action
    }
}
