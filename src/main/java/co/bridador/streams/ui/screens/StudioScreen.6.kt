package co.bridador.streams.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.VideoLibrary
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
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.brandCard
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut

// Loads whether the studio is available and, when it is,
// draws a tappable card that opens the studio screen.
@Composable
fun StudioEntryRow(repo: SleeplessRepository, nav: NavHostController, modifier: Modifier = Modifier) {
    // Starts false so nothing is drawn until the check returns true.
    var show by remember { mutableStateOf(false) }
    // Runs once when the row enters composition and is not re-run on recomposition, so a later
    // change in availability shows only after the row leaves and re-enters composition.
    LaunchedEffect(Unit) { show = repo.studio.available() }
    // The effect is registered above this return, so the check still runs while the row is hidden.
    if (!show) return
    // The first padding is a margin outside the card; the second is inside the card's tappable
    // area.
    Row(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .brandCard().clickable { nav.navigate("studio") }.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.VideoLibrary, null, tint = redBright)
        Spacer(Modifier.width(14.dp))
        // Weight takes the leftover width, pushing the arrow to the end edge.
        Column(Modifier.weight(1f)) {
            Text("Studio", color = textHi, style = MaterialTheme.typography.titleSmall)
            Text("Edit, schedule and publish your videos; thumbnails and end screens",
                color = textMut, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = textMut)
    }
}
