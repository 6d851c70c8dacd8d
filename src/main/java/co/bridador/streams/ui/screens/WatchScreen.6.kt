package co.bridador.streams.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import co.bridador.streams.ui.theme.brandCard
import co.bridador.streams.ui.theme.brandFont
import co.bridador.streams.ui.theme.buttonRadius
import co.bridador.streams.ui.theme.lineStrong
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.sleeplessRed
import co.bridador.streams.ui.theme.surface1
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textSec

/**
 * Pill-shaped action button. The 48dp minimum height keeps the tap target at least 48dp tall even
 * though the icon and text are smaller. When active, the fill, border, icon tint and label colour
 * switch to the red set.
 */
@Composable
private fun ActionChip(
    icon: ImageVector,
    label: String,
    active: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(buttonRadius)
    // Clipping comes before background and clickable, so both the fill and the press ripple stay
    // inside the rounded shape.
    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(if (active) Color(0x33C4141F) else surface1)
            .border(1.dp, if (active) sleeplessRed else lineStrong, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label next to it already names the
        // action.
        Icon(icon, null, Modifier.size(20.dp), tint = if (active) redBright else textSec)
        Spacer(Modifier.width(8.dp))
        Text(
            label.uppercase(),
            color = if (active) redBright else textHi,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = brandFont,
            letterSpacing = 0.1.em,
        )
    }
}

// Collapses to three lines, tap to expand. Timestamps become
// tappable links when a seek handler is available.
@Composable
private fun ExpandableDescription(text: String, onSeek: ((Double) -> Unit)? = null) {
    // The expanded state lives only in this composition, so it resets to collapsed when the
    // description leaves the screen.
    var expanded by remember { mutableStateOf(false) }
    // The outer padding acts as a margin outside the card. The whole card is clickable, and the
    // 14dp inner padding sits inside the tap area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .brandCard()
            .clickable { expanded = !expanded }
            .padding(14.dp)
            .animateContentSize(),
    ) {
        // The annotated text is rebuilt only when the text changes or a seek handler appears or
        // disappears. A new handler instance alone does not rebuild it.
        val annotated = remember(text, onSeek != null) { timestampedText(text, onSeek) }
        Text(annotated, color = textSec, maxLines = if (expanded) Int.MAX_VALUE else 3, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        Kicker(if (expanded) "Show less" else "Show more", color = redBright)
    }
}
