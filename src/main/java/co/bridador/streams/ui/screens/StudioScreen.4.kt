package co.bridador.streams.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.UpcomingTime
import co.bridador.streams.data.model.StudioVideo
import co.bridador.streams.data.repo.StudioLogic
import co.bridador.streams.platform.formatLocalDateTime
import co.bridador.streams.ui.theme.Amber
import co.bridador.streams.ui.theme.CardRadius
import co.bridador.streams.ui.theme.Surface2
import co.bridador.streams.ui.theme.TextFaint
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.brandCard
import coil3.compose.AsyncImage

// Clickable row for one studio video: a thumbnail or placeholder, the title, the state chip,
// view counts and premiere or media details.
@Composable
private fun StudioVideoRow(v: StudioVideo, thumb: String?, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // At 120dp wide, the 16:9 ratio gives a box about 67.5dp tall.
        Box(Modifier.width(120.dp).aspectRatio(16f / 9f).brandCard(background = Surface2), contentAlignment = Alignment.Center) {
            if (thumb != null) {
                // Crop fills the 16:9 box and cuts off the overflow. The clip rounds the image to
                // CardRadius.
                AsyncImage(
                    model = thumb.fadeModel(), contentDescription = null,
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(CardRadius)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(Icons.Filled.VideoLibrary, null, tint = TextMut)
            }
            // The duration pill appears only for a positive length. A zero or negative length
            // hides it.
            if (v.length > 0.0) {
                Pill(
                    label = StudioLogic.clock(v.length),
                    modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // The weight takes whatever width the thumbnail and chevron leave, so the chevron stays at
        // the row's end.
        Column(Modifier.weight(1f)) {
            // A blank or whitespace-only title shows "Untitled".
            Text(v.title.ifBlank { "Untitled" }, style = MaterialTheme.typography.titleSmall,
                maxLines = 2, overflow = TextOverflow.Ellipsis, color = TextHi)
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                StateChip(v.state)
                Spacer(Modifier.width(6.dp))
                // The end-screen suffix is added only when endScreenCount is above zero.
                Kicker(
                    text = v.views.compactCount() + " views" +
                        if (v.endScreenCount > 0) " · end screen" else "",
                    color = TextMut,
                )
            }
            // The let block ends in an if without else, so it yields Unit rather than null. The
            // run branch therefore runs only when premiere is null, and a premiere whose start
            // time fails to parse shows neither line.
            v.premiere?.let { p ->
                val iso = UpcomingTime.parseIsoMillis(p.startAt)
                if (iso != null) {
                    Text(
                        "Premieres " + formatLocalDateTime(iso),
                        style = MaterialTheme.typography.bodySmall, color = Amber, maxLines = 1,
                    )
                }
            } ?: run {
                Text(
                    StudioLogic.mediaLine(v.media, v.processing),
                    style = MaterialTheme.typography.bodySmall, color = TextFaint, maxLines = 1,
                )
            }
        }
        Icon(Icons.Filled.ChevronRight, null, tint = TextMut)
    }
}
