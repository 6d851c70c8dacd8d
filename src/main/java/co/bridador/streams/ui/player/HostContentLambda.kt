package co.bridador.streams.ui.player

import androidx.compose.runtime.Composer

import co.bridador.streams.playback.PlayerHost

internal class HostContentLambda(
    public val host: PlayerHost,
    public val visible: Boolean,
    public val expanded: Boolean,
    public val onExpand: Function0<*>,
    public val onClose: Function0<*>,
    public val onModeChange: Function1<*, *>,
    public val changed: Int,
    public val defaults: Int,
) : Function2<Any?, Any?, Any?> {
  public override fun invoke(composer: Any?, force: Any?): Any? {
    // Fields are forwarded in declaration order. Composer must cast to Composer and force to Int,
    // otherwise ClassCastException is thrown.
    return hostContent(host, visible, expanded, onExpand, onClose, onModeChange, changed, defaults, composer as Composer, force as Int)
  }
}
