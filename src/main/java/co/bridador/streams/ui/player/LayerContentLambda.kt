package co.bridador.streams.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import co.bridador.streams.playback.PlayerHost

internal class LayerContentLambda(
    public val host: PlayerHost,
    public val mode: LayerMode,
    public val onModeChange: Function1<*, *>,
    public val onClose: Function0<*>,
    public val state: MutableState<*>,
) : Function3<Any?, Any?, Any?, Any?> {
  public override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
    // Each cast throws ClassCastException unless scope is an AnimatedVisibilityScope, composer a
    // Composer and changed an Int.
    return layerContent(host, mode, onModeChange, onClose, state, scope as AnimatedVisibilityScope, composer as Composer, changed as Int)
  }
}
