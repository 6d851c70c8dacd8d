package co.bridador.streams.ui.screens

import androidx.compose.runtime.MutableState
import co.bridador.streams.data.model.BlockedUser
import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BlockedUserUnblockAction(
    private val user: BlockedUser,
    private val scope: CoroutineScope,
    private val busy: MutableState<Set<String>>,
    private val repository: SleeplessRepository,
    private val users: MutableState<List<BlockedUser>?>,
    private val error: MutableState<String?>
): () -> Unit {
    override fun invoke() {
        // Marked before launching, so the pending unblock shows at once; blockedUserUnblock
        // removes the mark when the request ends.
        blockedUsersSetBusy(this.busy, blockedUsersGetBusy(this.busy) + this.user.username)
        this.scope.launch { blockedUserUnblock(user, repository, users, error, busy) }
    }
}
