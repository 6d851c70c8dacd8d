package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.PlatformServices
import co.bridador.streams.platform.SelfUpdater

import kotlinx.coroutines.CoroutineScope

// Captures the settings screen state and forwards the column content call to its body.
@Suppress("ConvertLambdaToReference", "ConvertSamLambdaToAnonymousObject")
class SettingsScreenExternalLambda28(
    val services: PlatformServices,
    val updater: SelfUpdater,
    val scope: CoroutineScope,
    val repository: SleeplessRepository,
    val stateA: MutableState<*>,
    val stateB: MutableState<*>,
) : (ColumnScope, Composer, Int) -> Any {
    /**
     * The ColumnScope arrives first here but is passed after the captured values, then the
     * Composer and Int; keep this order matched to settingsScreenAction28's parameters.
     */
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int): Any = settingsScreenAction28(services, updater, scope, repository, stateA, stateB, p1, p2, p3)
}
