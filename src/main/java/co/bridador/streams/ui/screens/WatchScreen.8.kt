package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.clockLabel
import co.bridador.streams.ui.theme.ButtonRadius
import co.bridador.streams.ui.theme.LineStrong
import co.bridador.streams.ui.theme.Surface2
import co.bridador.streams.ui.theme.TextSec

// Chip telling where playback resumed, with a button to start from the beginning.
@Composable
private fun ResumeChip(at: Double, onStartOver: () -> Unit) {
    // One shape shared by clip and border keeps the outline and the fill corners matching.
    val shape = RoundedCornerShape(ButtonRadius)
    // Modifier order matters: the first padding sits outside the chip as a margin, and clip comes
    // before background so the fill follows the rounded corners. The end padding is small because
    // the TextButton adds its own inner padding.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
        .clip(shape)
        .background(Surface2)
        .border(1.dp, LineStrong, shape)
        .padding(start = 14.dp, end = 4.dp)) {
        Text("Resumed from ${clockLabel(at)}", color = TextSec, style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = onStartOver) {
            Text("Start over")
        }
    }
}
