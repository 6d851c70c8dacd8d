package co.bridador.streams.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import co.bridador.streams.data.ReportTarget
import co.bridador.streams.data.model.Chapter
import co.bridador.streams.data.model.Comment
import co.bridador.streams.data.model.EndScreenItem
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.model.VideoCard
import co.bridador.streams.playback.PlayerCaption
import co.bridador.streams.playback.PlayerHost

@Composable
fun WatchScreen(videoId: String, key: Int, startOffset: Int,
    isLiveHint: Boolean, orientation: Int, onOrientation: (Int) -> Unit, resumeSec: Double?, onBack: () -> Unit) {
    var playUrl by remember { mutableStateOf("") }
    var artworkUrl by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var channelName by remember { mutableStateOf("") }
    var avatarUrl by remember { mutableStateOf("") }
    var channelId by remember { mutableStateOf(null as Int?) }
    var subscribed by remember { mutableStateOf(false) }
    // Starts from the caller's hint, so the live layout can show before anything else sets this
    // value.
    var isLive by remember { mutableStateOf(isLiveHint) }
    var description by remember { mutableStateOf("") }
    var views by remember { mutableStateOf(0) }
    var uploaded by remember { mutableStateOf("") }
    var comments by remember { mutableStateOf(null as List<Comment>?) }
    var draft by remember { mutableStateOf("") }
    var posting by remember { mutableStateOf(false) }
    // These initial values come from VideoLikes once, at first composition. The remember calls
    // take no keys.
    var liked by remember { mutableStateOf(VideoLikes.isLiked(videoId)) }
    var likeSynced by remember { mutableStateOf(VideoLikes.synced) }
    var loadError by remember { mutableStateOf("") }
    var premiere by remember { mutableStateOf(null as UpcomingEvent?) }
    var reloadKey by remember { mutableStateOf(0) }
    // Owner-authored markers: chapters, cards and end screen items.
    var chapters by remember { mutableStateOf(emptyList<Chapter>()) }
    var cards by remember { mutableStateOf(emptyList<VideoCard>()) }
    var endScreen by remember { mutableStateOf(emptyList<EndScreenItem>()) }
    var aiDisclosure by remember { mutableStateOf("") }
    var related by remember { mutableStateOf(emptyList<Video>()) }
    var isHls by remember { mutableStateOf(false) }
    // Captions offered for this stream and the one to turn on first.
    var captions by remember { mutableStateOf(emptyList<PlayerCaption>()) }
    var initialCaption by remember { mutableStateOf("") }
    // Resume: the position to start from, and the position shown after resuming.
    var resumeAt by remember { mutableStateOf(resumeSec) }
    var resumedChip by remember { mutableStateOf(null as Double?) }

    // Ids of my playlists that contain this stream.
    var savedIn by remember { mutableStateOf(emptySet<Int>()) }
    var showSave by remember { mutableStateOf(false) }
    // Age-restriction gate.
    var ageGate by remember { mutableStateOf(false) }

    // Owner-action state: who owns this stream, who I am, and what report is open.
    var ownerId by remember { mutableStateOf(null as Int?) }
    var ownerName by remember { mutableStateOf("") }
    var myId by remember { mutableStateOf(null as Int?) }
    var reportTarget by remember { mutableStateOf(null as ReportTarget?) }
    // (chId, chName) pending a Block confirm.
    var blockTarget by remember { mutableStateOf(null as Pair<Int, String>?) }
    var commentError by remember { mutableStateOf("") }
    // Transient action feedback (saved / removed / report sent / …).
    var notice by remember { mutableStateOf("") }
    var liveTab by remember { mutableStateOf(0) }
    // This stream has a device-local offline copy.
    var offlineCopy by remember { mutableStateOf(false) }

    // Collected as state, so this screen recomposes whenever the block list changes.
    val blocks by BlockEngine.blocks.collectAsState()

    // Seeks the player only while it is playing this screen's item, then resumes playback.
    fun seek(playerKey: String?, host: PlayerHost, seconds: Double) {
        // The seek is skipped when playerKey is null or the host is playing a different item. This
        // keeps one screen from moving another screen's media.
        if (playerKey != null && host.nowPlaying?.key == playerKey) {
            // Converts seconds to the milliseconds seekTo takes, so 12.5 s becomes 12500 ms.
            // toLong drops any fraction of a millisecond.
            host.engine.seekTo((seconds * 1000).toLong())
            // Playback is switched on after every seek, so seeking from a paused state starts
            // playing.
            host.engine.changePlaying(true)
        }
    }
}
