/*
 * Turns playback times into text and back, follows where the shown item is playing, and renders
 * the AI disclosure and chapter list for a video. rememberPlaybackPosition polls the engine for a
 * position, currentChapter maps that position to a chapter index, and ChaptersSection marks that
 * chapter and reports taps through onSeek. timestampedText finds clock times in free text with
 * TIMESTAMP, keeps only those parseClock accepts, and makes each one a link that seeks. No state
 * is shared between the functions beyond the Compose state each one holds.
 */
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import co.bridador.streams.data.model.Chapter
import co.bridador.streams.data.model.aiLabel
import co.bridador.streams.playback.PlayerHost
import co.bridador.streams.ui.theme.amber
import co.bridador.streams.ui.theme.brandCard
import co.bridador.streams.ui.theme.cardRadius
import co.bridador.streams.ui.theme.monoLabel
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.surface2
import co.bridador.streams.ui.theme.surface3
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut
import co.bridador.streams.ui.theme.textSec

import kotlinx.coroutines.delay

/** A clock time in running text, not part of a longer number or time. */
private val TIMESTAMP = Regex("(?<![\\w:.])(\\d{1,2}:\\d{2}(?::\\d{2})?)(?![\\w:])")

/** 4:31 / 1:02:07 */
fun clockLabel(seconds: Double): String {
    // Negative input is clamped to zero and the fraction is truncated, so 271.9 gives "4:31" and
    // 3727 gives 1 h, 2 m, 7 s, which is "1:02:07"; minutes are not padded when there is no hour
    // field.
    val t = seconds.toLong().coerceAtLeast(0)
    val h = t / 3600
    val m = (t % 3600) / 60
    val s = t % 60
    // Pads a single digit to two, so 7 becomes "07".
    fun two(n: Long) = if (n < 10) "0$n" else "$n"
    return if (h > 0) "$h:${two(m)}:${two(s)}" else "$m:${two(s)}"
}

/**
 * "4:21" / "15:04" / "1:02:07" → seconds, or null when the token isn't a clock.
 * Bare numbers, a field longer than two digits, and any field after the first
 * above 59 are all left alone.
 */
fun parseClock(text: String): Double? {
    val parts = text.split(":")
    // Two or three fields only, so a bare "42" or a four-field "1:2:3:4" gives null.
    if (parts.size !in 2..3) return null
    // Empty fields such as "4:" or ":30" are rejected, as are fields of three or more characters.
    if (!parts.all { it.isNotEmpty() && it.length <= 2 && it.all(Char::isDigit) }) return null
    val nums = parts.map(String::toInt)
    // Only the first field has no 0–59 limit, so "75:00" is accepted as 4500 s while "4:75" is
    // rejected.
    if (nums.drop(1).any { it > 59 }) return null
    // Each field shifts the running total up by 60, so "1:02:07" folds to ((0·60+1)·60+2)·60+7 =
    // 3727.
    return nums.fold(0.0) { acc, n -> acc * 60 + n }
}

/** Where playback of [key] is, in seconds, read ~2x/s off the engine; null when it isn't playing. */
@Composable
fun rememberPlaybackPosition(host: PlayerHost, key: String?): Double? {
    // Keyed on key, so a new item starts from null and not from the previous item's position.
    var pos by remember(key) { mutableStateOf<Double?>(null) }
    val playingKey = host.nowPlaying?.key

    // Restarts whenever the requested key or the playing key changes, which cancels the previous
    // polling loop.
    LaunchedEffect(key, playingKey) {
        // Reports null whenever a different item, or nothing, is playing.
        if (key == null || playingKey != key) { pos = null; return@LaunchedEffect }
        // Polls until the effect is cancelled; positionMs is converted to seconds and read every
        // 500 ms.
        while (true) { pos = host.engine.positionMs() / 1000.0; delay(500) }
    }
    return pos
}

/** Index of the chapter playing at [pos], or -1 before any has started. */
fun currentChapter(chapters: List<Chapter>, pos: Double?): Int {
    pos ?: return -1
    // indexOfLast relies on chapters being ordered by start: with starts 0, 60 and 120 and pos
    // 59.8, the check is 60 ≤ 60.05, so the result is 1; if the first start is beyond pos + 0.25,
    // the result is -1.
    if (chapters.isEmpty()) return -1
    // Small tolerance past [pos] when matching a chapter's start.
    return chapters.indexOfLast { it.start <= pos + 0.25 }
}

/**
 * A self-declared AI disclosure, shown in full; tapping it expands an
 * explanation of what it means.
 */
@Composable
fun AiDisclosureLabel(value: String?, modifier: Modifier = Modifier) {
    // Renders nothing when aiLabel returns null for this value.
    val label = aiLabel(value) ?: return
    // Plain remember, so the open state is lost on a configuration change, unlike the chapter
    // list's rememberSaveable state.
    var expanded by remember { mutableStateOf(false) }
    // clip comes before background so the fill follows the rounded shape, and clickable comes
    // before padding so the whole card, padding included, takes the tap.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(cardRadius))
            .background(surface2)
            .border(1.dp, amber.copy(alpha = 0.45f), RoundedCornerShape(cardRadius))
            .clickable(role = Role.Button, onClickLabel = "What this means") { expanded = !expanded }
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .animateContentSize(),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.AutoAwesome, contentDescription = null, tint = amber, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(10.dp))
            Text(
                "$label content", color = textHi,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.weight(1f),
            )
            Icon(
                if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = null, tint = textMut, modifier = Modifier.size(20.dp),
            )
        }
        // Only the exact value "generated" gets the made-with-AI wording; every other value that
        // aiLabel accepts gets the editing wording.
        if (expanded) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = if (value == "generated")
                    "The uploader says this video was made with AI: some or all of its images, sound " +
                        "or voices are generated."
                else
                    "The uploader says AI was used to edit or alter real footage or sound in this video.",
                color = textSec, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The compact AI mark. */
@Composable
fun AiBadge(value: String?, modifier: Modifier = Modifier) {
    // Uses the same aiLabel gate as AiDisclosureLabel, so the badge and the full label appear for
    // the same values.
    if (aiLabel(value) == null) return
    Pill("AI", Color(0xE6141008), amber, modifier, border = amber.copy(alpha = 0.7f))
}

/**
 * The chapter list, collapsed to the current chapter by default: tapping a
 * row seeks, and the one playing is marked.
 */
@Composable
fun ChaptersSection(
    chapters: List<Chapter>,
    current: Int,
    onSeek: (Double) -> Unit,
) {
    // An empty list renders nothing, not even the header.
    if (chapters.isEmpty()) return
    // Saved across configuration changes, so rotating the screen keeps the list open or closed.
    var expanded by rememberSaveableBool(false)

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).brandCard(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button) { expanded = !expanded }
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.FormatListNumbered, contentDescription = null, tint = redBright, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "CHAPTERS · ${chapters.size}", color = textHi,
                    style = monoLabel.copy(fontSize = 12.sp, letterSpacing = 0.12.em),
                )
                // What is playing *now*, shown without opening the whole list.
                if (current >= 0) {
                    // current must be -1 or a valid index here; -1 hides this line.
                    Text(
                        chapters[current].title, color = textSec, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Icon(
                if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = if (expanded) "Hide chapters" else "Show chapters",
                tint = textMut,
            )
        }

        if (expanded) {
            // Every chapter gets a row, and the row whose index equals current is highlighted.
            chapters.forEachIndexed { i, chapter ->
                val now = i == current
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .background(if (now) surface3 else Color.Transparent)
                        .clickable(onClickLabel = "Play from ${clockLabel(chapter.start)}", role = Role.Button) {
                            // Only reports the chapter start to the caller; the list stays open
                            // after the tap.
                            onSeek(chapter.start)
                        }
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A fixed width keeps the titles aligned whether the time is "4:31" or
                    // "1:02:07".
                    Text(
                        text = clockLabel(chapter.start),
                        color = if (now) redBright else textMut,
                        style = monoLabel.copy(fontSize = 12.sp),
                        modifier = Modifier.width(64.dp),
                    )
                    Text(
                        text = chapter.title,
                        color = if (now) textHi else textSec,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Bottom spacing is added only under the open list.
            Spacer(Modifier.height(6.dp))
        }
    }
}

/** A Boolean state that survives configuration changes. */
@Composable
private fun rememberSaveableBool(initial: Boolean): MutableState<Boolean> =
    rememberSaveable { mutableStateOf(initial) }

/**
 * A line of text with its clock times turned into seek links; without
 * [onSeek] the text is left plain.
 */
fun timestampedText(text: String, onSeek: ((Double) -> Unit)?): AnnotatedString = buildAnnotatedString {
    // last is the offset just past the text already appended.
    var last = 0
    for (match in TIMESTAMP.findAll(text)) {
        // A match that parseClock rejects, such as "12:75", is skipped here and later appended as
        // plain text with the surrounding slice.
        val seconds = parseClock(match.value) ?: continue
        // With no onSeek, every match is skipped, so the final append copies the whole text
        // unchanged.
        if (onSeek == null) continue
        append(text.substring(last, match.range.first))
        pushLink(
            LinkAnnotation.Clickable(
                tag = "t${match.range.first}",
                styles = TextLinkStyles(SpanStyle(color = redBright, fontWeight = FontWeight.SemiBold)),
                linkInteractionListener = { onSeek(seconds) },
            ),
        )
        append(match.value)
        pop()
        // range.last is inclusive, hence the +1.
        last = match.range.last + 1
    }
    // Appends the tail after the last link. For "demo at 4:21", this yields "demo at " and then a
    // link on "4:21" that seeks to 261 s.
    append(text.substring(last))
}
