package co.bridador.streams.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import co.bridador.streams.data.model.BlockedUser
import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Blocked-users content as a (Composer, Int) lambda. The captured states are handed to
 * blockedUsersContent by position, so their order must match its parameters.
 */
internal class ModerationUiLambda10(
    private val scope: CoroutineScope,
    private val repository: SleeplessRepository,
    private val onDismiss: ()->Unit,
    private val state0: MutableState<List<BlockedUser>?>,
    private val state1: MutableState<String?>,
    private val state2: MutableState<Set<String>>,
    ) : (Composer, Int) -> Unit {
    override fun invoke(
        p0: Composer,
        p1: Int,
    ): Unit = blockedUsersContent(this.scope, this.repository, this.onDismiss, this.state0,
        this.state1, this.state2, p0, p1)
}
