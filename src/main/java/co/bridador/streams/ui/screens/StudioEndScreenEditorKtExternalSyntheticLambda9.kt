package co.bridador.streams.ui.screens

import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/**
 * Holds the picker field's arguments and forwards them, with the three invoke arguments, to
 * endScreenPickerFieldMenu.
 */
class `StudioEndScreenEditorKt$$ExternalSyntheticLambda9`(
    val label: String,
    val value: String,
    val expanded: MutableState<*>,
    val options: List<*>,
    val onSelect: Function1<*, *>
) : Function3<Any?, Any?, Any?, Any?> {

    public override fun invoke(
        p0: Any?,
        p1: Any?,
        p2: Any?
    ): Any? {
        // Any other argument types throw ClassCastException at these casts.
        return endScreenPickerFieldMenu(
            this.label,
            this.value,
            this.expanded,
            this.options,
            this.onSelect,
            p0 as ExposedDropdownMenuBoxScope,
            p1 as Composer,
            p2 as Int
        )
    }
}
