package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import co.bridador.streams.data.ReportTarget
import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.CoroutineScope

/** Column content of the moderation UI. */
internal class ModerationUiLambda0(
    private val target: ReportTarget,
    private val onDismiss: ()->Unit,
    private val scope: CoroutineScope,
    private val repository: SleeplessRepository,
    private val handler: UriHandler,
    private val state0: MutableState<Boolean>,
    private val state1: MutableState<Boolean>,
    private val state2: MutableState<String?>,
    private val state3: MutableState<String?>,
    private val state4: MutableState<String?>,
    ) : (ColumnScope, Composer, Int) -> Unit {
    /**
     * Forwards the captured values in declaration order, then the column scope, composer and
     * change flags. Several states share a type, so swapping two compiles but wires the wrong
     * state.
     */
    override fun invoke(
        item: ColumnScope,
        composer: Composer,
        changed: Int,
    ): Unit = moderationColumnContent(
        this.target, this.onDismiss, this.scope, this.repository, this.handler, this.state0,
        this.state1, this.state2, this.state3, this.state4, item, composer, changed)
}
