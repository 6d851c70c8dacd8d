/*
 * Shows the player's settings as a modal bottom sheet. A remembered page value switches the sheet
 * between a main menu and the quality, speed and caption lists, and each list's header leads back
 * to the main menu. The main menu offers quality only when the engine reports more than one video
 * height, and offers speed and captions only for non-live items. Picking a value sends it to the
 * engine and then closes the whole sheet. settingsAvailable returns true exactly when the main
 * menu would have at least one row.
 */
package co.bridador.streams.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.PlaybackSpeeds
import co.bridador.streams.data.Qualities
import co.bridador.streams.playback.PlayerHost
import co.bridador.streams.ui.theme.line
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.surface1
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut
import co.bridador.streams.ui.theme.textSec

/** Whether the settings sheet is worth showing: VOD settings always; live only when ABR has a real choice. */
fun settingsAvailable(host: PlayerHost): Boolean {
    // With nothing playing there is no sheet to show, and PlayerSettingsSheet itself returns early
    // in the same case.
    val np = host.nowPlaying ?: return false
    // A VOD item always gets the speed row, so it always qualifies. A live item with heights [720]
    // has size 1 and returns false, because its quality row would be hidden too.
    return !np.isLive || host.engine.videoHeights.size > 1
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerSettingsSheet(
    host: PlayerHost,
    onDismiss: () -> Unit,
    onCaptionsChanged: (String?) -> Unit,
) {
    // Returns before composing the ModalBottomSheet, so nothing is drawn and onDismiss is never
    // called from here.
    val np = host.nowPlaying ?: return
    val engine = host.engine
    // Held only while the sheet is in composition, so each new opening starts on Main.
    var page by remember { mutableStateOf(SettingsPage.Main) }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface1, contentColor = textHi) {
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 12.dp)) {
            when (page) {
                SettingsPage.Main -> {
                    // Same size check as settingsAvailable, so a live item reaching this sheet
                    // always has this row.
                    if (engine.videoHeights.size > 1) {
                        // A fixed override shows that height's label. With no override the row
                        // shows the auto label built from the height now playing.
                        val current = engine.qualityOverride?.let(Qualities::label)
                            ?: Qualities.autoLabel(engine.currentHeight)
                        MenuRow(Icons.Filled.HighQuality, "Quality", current) { page = SettingsPage.Quality }
                    }
                    if (!np.isLive) {
                        MenuRow(Icons.Filled.Speed, "Playback speed", PlaybackSpeeds.label(engine.speed)) {
                            page = SettingsPage.Speed
                        }
                        if (engine.supportsCaptions) {
                            // Matches captionLang against the track list and shows the track
                            // label. A language with no matching track, such as "es" absent from
                            // captions, shows the raw "es". With captions off, the row reads "None
                            // available" for an empty list or "Off" otherwise.
                            val current = engine.captionLang?.let { lang ->
                                np.captions.firstOrNull { it.lang == lang }?.label ?: lang
                            } ?: if (np.captions.isEmpty()) "None available" else "Off"
                            // With no tracks the row stays visible but cannot be clicked, so the
                            // Captions page is never reached with an empty list.
                            MenuRow(
                                icon = Icons.Filled.ClosedCaption,
                                label = "Captions",
                                value = current,
                                enabled = np.captions.isNotEmpty(),
                            ) { page = SettingsPage.Captions }
                        }
                    }
                }
                SettingsPage.Quality -> {
                    SubHeader("Quality") { page = SettingsPage.Main }
                    // While auto is active the row shows the resolved height; otherwise just "Auto".
                    ChoiceRow(
                        if (engine.qualityOverride != null) "Auto" else Qualities.autoLabel(engine.currentHeight),
                        engine.qualityOverride == null,
                    ) {
                        // Passing null clears the override and returns to auto. Every choice
                        // closes the sheet instead of going back to Main.
                        engine.setQuality(null); onDismiss()
                    }
                    // A row is checked only when it equals the override, so while auto is active
                    // only the auto row carries the check.
                    Qualities.menu(engine.videoHeights).forEach { height ->
                        ChoiceRow(Qualities.label(height), engine.qualityOverride == height) {
                            engine.setQuality(height); onDismiss()
                        }
                    }
                }
                SettingsPage.Speed -> {
                    SubHeader("Playback speed") { page = SettingsPage.Main }
                    // Capped at 420dp so a long speed list scrolls inside the sheet.
                    LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                        items(PlaybackSpeeds.all) { speed ->
                            ChoiceRow(PlaybackSpeeds.label(speed), engine.speed == speed) {
                                engine.selectSpeed(speed); onDismiss()
                            }
                        }
                    }
                }
                SettingsPage.Captions -> {
                    SubHeader("Captions") { page = SettingsPage.Main }
                    ChoiceRow("Off", engine.captionLang == null) {
                        // The engine is updated before the callback, and the sheet closes last.
                        engine.selectCaption(null); onCaptionsChanged(null); onDismiss()
                    }
                    np.captions.forEach { track ->
                        ChoiceRow(
                            track.label.ifBlank { track.lang },
                            engine.captionLang == track.lang,
                        ) {
                            engine.selectCaption(track.lang)
                            onCaptionsChanged(track.lang)
                            onDismiss()
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MenuRow(
    icon: ImageVector,
    label: String,
    value: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // At least 56dp tall. When enabled is false, clicks are ignored.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A disabled row dims its icon and label. The value text is always muted.
        Icon(icon, null, Modifier.size(24.dp), tint = if (enabled) textHi else textMut)
        Spacer(Modifier.width(18.dp))
        Text(
            label,
            color = if (enabled) textHi else textMut,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
        )
        Text(value, color = textMut, style = MaterialTheme.typography.bodyMedium)
        // The chevron appears only on rows that open a sub-page.
        if (enabled) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = textMut)
    }
}

@Composable
private fun SubHeader(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping calls onBack, which sets the page back to Main for every sub-page.
        IconButton(onClick = onBack, content = PlayerSettingsLambdas.backIcon)
        Text(title, color = textHi, style = MaterialTheme.typography.titleMedium)
    }
    // Separates the sub-page header from its choice rows.
    HorizontalDivider(color = line)
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 42dp slot is kept even when unselected, so labels line up whether or not a check is
        // shown.
        Box(modifier = Modifier.width(42.dp), contentAlignment = Alignment.TopStart) {
            if (selected) {
                Icon(
                    Icons.Filled.Check, "Selected", Modifier.size(22.dp),
                    tint = redBright,
                )
            }
        }
        // Only the selected choice uses the high-contrast text colour.
        Text(label, color = if (selected) textHi else textSec, style = MaterialTheme.typography.bodyLarge)
    }
}
