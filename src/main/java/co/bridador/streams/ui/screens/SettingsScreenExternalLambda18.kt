package co.bridador.streams.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import co.bridador.streams.data.repo.SleeplessRepository

import kotlinx.coroutines.CoroutineScope

// Captures the settings screen state and forwards the composable call to its body.
@Suppress("ConvertLambdaToReference", "ConvertSamLambdaToAnonymousObject")
class SettingsScreenExternalLambda18(
    val scope: CoroutineScope,
    val repository: SleeplessRepository,
    val text: String,
    val stateA: MutableState<*>,
    val stateB: MutableState<*>,
    val stateC: MutableState<*>,
) : (Composer, Int) -> Any {
    /**
     * Passes the captured values unchanged, then the Composer and Int, in the order
     * settingsScreenAction18 takes them; its result comes back as Any.
     */
    override fun invoke(p1: Composer, p2: Int): Any = settingsScreenAction18(scope, repository, text, stateA, stateB, stateC, p1, p2)
}
