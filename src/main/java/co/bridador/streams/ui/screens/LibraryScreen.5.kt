package co.bridador.streams.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.model.WatchList
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.Amber
import co.bridador.streams.ui.theme.CardRadius
import co.bridador.streams.ui.theme.Surface2
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.brandCard
import coil3.compose.AsyncImage

// One row of the watch-list screen: a thumbnail resolved in the background,
// the list name, its video count and a chevron.
@Composable
private fun WatchListRow(repo: SleeplessRepository, wl: WatchList, onClick: () -> Unit) {
    // Keyed on the URL so a changed thumbnail drops back to the placeholder until the new lookup
    // finishes, instead of showing the previous image.
    var thumb by remember(wl.thumbUrl) { mutableStateOf<String?>(null) }
    // A failed lookup leaves the placeholder icon in place.
    LaunchedEffect(wl.thumbUrl) { thumb = runCatching { repo.absolute(wl.thumbUrl) }.getOrNull() }

    // The 16:9 box at 104dp is 58.5dp tall; with 16dp of vertical padding that is 74.5dp, so the
    // 76dp minimum sets the row height.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 76.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .width(104.dp)
                .aspectRatio(16f / 9f)
                .brandCard(fill = Surface2),
            contentAlignment = Alignment.Center
        ) {
            if (thumb != null)
                AsyncImage(
                    model = fadeModel(thumb), contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(CardRadius)),
                    contentScale = ContentScale.Crop
                )
            else Icon(Icons.AutoMirrored.Filled.PlaylistPlay, null, tint = TextMut)
            // Declared after the image so the count pill is drawn on top of it.
            Pill(wl.count.toString(), modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp))
        }
        Spacer(Modifier.width(14.dp))
        // Weight takes only the width left over, so a long name is ellipsized and the chevron
        // stays at the end.
        Column(Modifier.weight(1f)) {
            Text(wl.name, style = MaterialTheme.typography.titleMedium, color = TextHi, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            // A default list with one video reads "Default · 1 video" in amber; any other count,
            // including zero, gets the plural "videos".
            Kicker(
                (if (wl.isDefault) "Default · " else "") + "${wl.count} video${if (wl.count == 1) "" else "s"}",
                color = if (wl.isDefault) Amber else TextMut
            )
        }
        Icon(Icons.Filled.ChevronRight, null, tint = TextMut)
    }
}
