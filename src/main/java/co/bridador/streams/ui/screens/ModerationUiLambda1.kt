package co.bridador.streams.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Confirm button of the block dialog, with its captured values bundled so it can be passed as a
 * (Composer, Int) lambda.
 */
internal class ModerationUiLambda1(
    private val scope: CoroutineScope,
    private val repository: SleeplessRepository,
    private val userId: Int?,
    private val username: String,
    private val onDone: (String) -> Unit,
    private val state0: MutableState<Boolean>,
    private val state1: MutableState<String?>,
    ) : (Composer, Int) -> Unit {
    override fun invoke(
        p0: Composer,
        p1: Int,
    ): Unit = blockDialogConfirmButton(
        this.scope, this.repository, this.userId, this.username, this.onDone, this.state0,
        this.state1, p0, p1)
}
