package co.bridador.streams.ui.player

import androidx.compose.runtime.Composer

internal class ControlsContentLambda(
    public val visible: Boolean,
    public val expanded: Boolean,
    public val toggled: Boolean?,
    public val onToggle: Function0<*>,
    public val enabled: Boolean,
    public val onClose: Function0<*>,
    public val onMinimize: Function0<*>,
    public val onFullscreen: Function0<*>,
    public val onSettings: Function0<*>,
    public val changed: Int,
) : Function2<Any?, Any?, Any?> {
  public override fun invoke(composer: Any?, force: Any?): Any? {
    // The captured changed value is passed alongside this call's force flags. Composer must be a
    // Composer and force an Int.
    return controlsContent(visible, expanded, toggled, onToggle, enabled, onClose, onMinimize, onFullscreen, onSettings, changed, composer as Composer, force as Int)
  }
}
