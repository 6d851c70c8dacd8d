package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.repo.StudioLogic
import co.bridador.streams.ui.theme.amber
import co.bridador.streams.ui.theme.monoLabel
import co.bridador.streams.ui.theme.positive
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.surface3
import co.bridador.streams.ui.theme.textSec

/** Small rounded chip showing the upper-cased label of a stream state, coloured by state. */
@Composable
fun StateChip(state: String) {
    // Any state other than the three listed, including an empty or unknown one, falls through to
    // the red pair. Tinted backgrounds use alpha 0x33 (51/255, about 20% opacity).
    val (bg, fg) = when (state) {
        "scheduled" -> Color(0x33D8C18A) to amber
        "processing" -> surface3 to textSec
        "published" -> Color(0x3380DEC1) to positive
        else -> Color(0x33FF4D55) to redBright
    }
    // Clip precedes background so the fill is rounded; padding follows it so the fill covers the
    // padded area.
    Text(
        text = StudioLogic.stateLabel(state).uppercase(),
        color = fg,
        style = monoLabel,
        modifier = Modifier
            .clip(RoundedCornerShape(2.dp))
            .background(bg)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
