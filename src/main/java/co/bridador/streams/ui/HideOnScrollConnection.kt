package co.bridador.streams.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

// Hides the bottom bar on scroll down and shows it on scroll up. While Shorts
// is showing the bar is left alone. Consumes none of the scroll.
private class HideOnScrollConnection(
    private val shortsShowing: MutableState<Boolean>,
    private val barVisible: MutableState<Boolean>,
) : NestedScrollConnection {
    /**
     * Shorts is checked first, so the bar keeps whatever state it had when Shorts opened.
     */
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (shortsShowing.value) return Offset.Zero
        // Moves of 3px or less change nothing, so small jitters don't flip the bar.
        if (available.y < -3f) barVisible.value = false  // scrolling down
        else if (available.y > 3f) barVisible.value = true  // scrolling up
        return Offset.Zero
    }
}
