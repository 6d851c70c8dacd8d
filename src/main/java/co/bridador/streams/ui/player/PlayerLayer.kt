/*
 * Draws one shared video player as an overlay and moves it over whichever on-screen anchor is
 * active. The anchors, WatchPlayerSlot and the mini bar's left box, report their root-coordinate
 * bounds to PlayerHost as they are laid out. PlayerLayer reads those bounds, picks a mode and
 * springs the player's left, top, width and height toward the chosen rect. The player box is
 * offset relative to the layer's own full-size box, so the reported rects line up only if that box
 * sits at the root origin. Gestures and buttons call back into the host (fullscreen, PiP, play,
 * close) or into the caller's minimize and expand callbacks.
 */
package co.bridador.streams.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.ClosedCaptionDisabled
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize

import co.bridador.streams.data.Captions
import co.bridador.streams.platform.PlayerSurface
import co.bridador.streams.playback.PlayerHost
import co.bridador.streams.ui.screens.LiveBadge
import co.bridador.streams.ui.theme.lineStrong
import co.bridador.streams.ui.theme.monoLabel
import co.bridador.streams.ui.theme.sleeplessRed
import co.bridador.streams.ui.theme.surface2
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut
import co.bridador.streams.ui.theme.topHairline

import kotlin.math.roundToInt

import kotlinx.coroutines.delay

// How far behind the live edge (ms) playback may fall before the pill offers to jump back.
private const val LIVE_EDGE_SLACK_MS = 20_000L

/** Height of the mini bar. */
val MiniPlayerHeight = 64.dp

// Bounds of this layout in root coordinates.
private fun LayoutCoordinates.rectInRoot(): Rect = Rect(positionInRoot(), size.toSize())

/**
 * Marks where the watch page wants the player: a full-width 16:9 box whose bounds are reported
 * to [host] under [owner], so the single [PlayerLayer] can draw the player there. [placeholder]
 * fills the box while [key] isn't the title now playing.
 */
@Composable
fun WatchPlayerSlot(host: PlayerHost, owner: String, key: String?, modifier: Modifier = Modifier, placeholder: @Composable BoxScope.() -> Unit = PlayerLayerLambdas.emptyPlaceholder) {
    // Keyed by owner, so the effect re-runs when the slot is handed to a different owner. The
    // result of WatchPlayerSlotDisposable is disposed when the slot leaves composition or the
    // owner changes.
    DisposableEffect(owner) { WatchPlayerSlotDisposable(host, owner) }
    // A null key never counts as playing here, so the placeholder always shows and the slot's
    // bounds are never reported.
    val playingHere = key != null && host.nowPlaying?.key == key
    Box(
        modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .background(Color.Black)
            .onGloballyPositioned { c -> if (key != null) host.reportWatchSlot(owner, key, c.rectInRoot()) },
        content = { if (!playingHere) placeholder() },
    )
}

/**
 * The single persistent player. Draws the one [PlayerSurface] at whichever position the
 * current mode asks for, animating between the watch slot and the mini bar, or filling the
 * whole layer in fullscreen and picture-in-picture.
 */
@Composable
fun PlayerLayer(
    host: PlayerHost,
    watchVisible: Boolean,
    miniVisible: Boolean,
    onMinimize: () -> Unit,
    onExpand: () -> Unit,
    onCaptionsChanged: (String?) -> Unit = {},
) {
    // Returning before the remember below drops settingsOpen whenever nothing is playing, so the
    // settings sheet starts closed when playback comes back.
    if (host.nowPlaying == null) return
    var settingsOpen by remember { mutableStateOf(false) }
    if (settingsOpen) {
        // The sheet is composed outside the player box, so it appears in every mode, including
        // Hidden.
        PlayerSettingsSheet(host, onDismiss = { settingsOpen = false }, onCaptionsChanged = onCaptionsChanged)
    }
    // PiP > fullscreen > page slot > mini > hidden.
    val mode =
        when {
            host.inPip -> LayerMode.Pip
            watchVisible && host.fullscreen -> LayerMode.Fullscreen
            // Watch and Mini are chosen only once their anchor has reported a rect, which lets the
            // !! below hold.
            watchVisible && host.watchSlot != null -> LayerMode.Watch
            miniVisible && host.miniSlot != null -> LayerMode.Mini
            else -> LayerMode.Hidden
        }
    // Starts at zero, so Fullscreen and PiP target a 0×0 rect until the outer box's first
    // positioning reports its size.
    var rootSize by remember { mutableStateOf(Size.Zero) }
    val target: Rect =
        when (mode) {
            LayerMode.Pip, LayerMode.Fullscreen -> Rect(0f, 0f, rootSize.width, rootSize.height)
            LayerMode.Watch -> host.watchSlot!!.rect
            LayerMode.Mini -> host.miniSlot!!
            // Hidden still aims at the mini slot, so the animated values rest there and the next
            // Mini appearance starts from the bar rather than from a stale spot.
            LayerMode.Hidden -> host.miniSlot ?: Rect(0f, 0f, 0f, 0f)
        }
    // Moves between slots spring; entering PiP snaps.
    val spec: FiniteAnimationSpec<Float> = if (mode == LayerMode.Pip) snap() else spring(stiffness = Spring.StiffnessMediumLow)
    // Each edge animates on its own with the same spec. Under snap, all four jump straight to the
    // full layer on entering PiP.
    val l by animateFloatAsState(target.left, spec)
    val t by animateFloatAsState(target.top, spec)
    val w by animateFloatAsState(target.width, spec)
    val h by animateFloatAsState(target.height, spec)
    // Density turns the animated pixel width and height into dp for size(), while offset takes
    // pixels directly.
    val dpr = LocalDensity.current
    // Controls and overlays are shown only in the watch slot and in fullscreen.
    var controlsVisible by remember { mutableStateOf(false) }
    val interactive = mode == LayerMode.Watch || mode == LayerMode.Fullscreen
    // Records the layer's size for the Fullscreen and PiP target.
    Box(Modifier.fillMaxSize().onGloballyPositioned { rootSize = it.size.toSize() }) {
        if (mode != LayerMode.Hidden) {
            // Layout constraints can't be negative, so the animated width and height are clamped
            // at zero before sizing.
            Box(
                Modifier
                    .offset { IntOffset(l.roundToInt(), t.roundToInt()) }
                    .size(width = with(dpr) { w.coerceAtLeast(0f).toDp() }, height = with(dpr) { h.coerceAtLeast(0f).toDp() })
                    .background(Color.Black),
            ) {
                // Drags on the video step between fullscreen, watch slot and mini bar.
                PlayerSurface(
                    host.engine,
                    Modifier.fillMaxSize(),
                    interactive = interactive,
                    onTap = { if (mode == LayerMode.Mini) onExpand() },
                    onSwipe = { up ->
                        when (mode) {
                            // Fullscreen: only a downward swipe acts, leaving fullscreen as a user
                            // action.
                            LayerMode.Fullscreen -> if (!up) host.setFullscreen(false, byUser = true)
                            // Watch: down minimizes, up enters fullscreen.
                            LayerMode.Watch -> if (!up) onMinimize() else host.setFullscreen(true, byUser = true)
                            // Mini: only an upward swipe expands. Swipes in PiP and Hidden fall
                            // through to Unit.
                            LayerMode.Mini -> if (up) onExpand()
                            else -> Unit
                        }
                    },
                    onControlsVisible = { controlsVisible = it },
                )
                // Both overlays are composed only in the watch slot and fullscreen, and are told
                // which of the two they are in.
                if (interactive) EndScreenOverlay(host, fullscreen = mode == LayerMode.Fullscreen)
                if (interactive) CardsOverlay(host, fullscreen = mode == LayerMode.Fullscreen)
                // The pill exists only for live titles. Leaving interactive mode removes it, which
                // also cancels its polling.
                if (interactive && host.nowPlaying?.isLive == true) {
                    LiveEdgePill(host, controlsVisible, Modifier.align(Alignment.BottomEnd).padding(end = 12.dp, bottom = 56.dp))
                }
                // controlsVisible is driven by PlayerSurface's onControlsVisible callback and
                // fades the chrome in and out.
                if (interactive) AnimatedVisibility(controlsVisible, Modifier.align(Alignment.TopCenter), fadeIn(), fadeOut()) {
                    val np = host.nowPlaying
                    // Captions are offered only for a non-live title that has caption tracks, on
                    // an engine that supports them. Otherwise captions is null and no button
                    // appears.
                    val hasCc = np != null && !np.isLive && np.captions.isNotEmpty() && host.engine.supportsCaptions
                    PlayerChrome(
                        fullscreen = mode == LayerMode.Fullscreen, canPip = host.engine.supportsPip,
                        captions = if (hasCc) host.engine.captionLang != null else null,
                        onCaptions = {
                            val next = if (host.engine.captionLang != null) null else Captions.pick(np!!.captions.map { it.lang }, np.initialCaption)
                            host.engine.selectCaption(next)
                            onCaptionsChanged(next)
                        },
                        canSettings = settingsAvailable(host),
                        onSettings = { settingsOpen = true },
                        onMinimize = { if (mode == LayerMode.Fullscreen) host.setFullscreen(false, byUser = true) else onMinimize() },
                        onPip = { host.enterPip() },
                        onFullscreen = { host.setFullscreen(mode != LayerMode.Fullscreen, byUser = true) },
                    )
                }
            }
        }
    }
}

/**
 * The top control bar drawn over the player in the watch slot and fullscreen: a dark gradient
 * scrim with minimize, captions, settings, picture-in-picture and fullscreen buttons.
 */
@Composable
private fun PlayerChrome(
    fullscreen: Boolean,
    canPip: Boolean,
    /** null = no captions on this video → no button. Otherwise whether they're currently shown. */
    captions: Boolean?,
    onCaptions: () -> Unit,
    canSettings: Boolean,
    onSettings: () -> Unit,
    onMinimize: () -> Unit,
    onPip: () -> Unit,
    onFullscreen: () -> Unit,
) {
    // In fullscreen the row is padded by the safe-drawing insets on the sides and top, so buttons
    // stay clear of cutouts and system bars. In the watch slot no inset padding is added.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color(0x99000000), Color.Transparent)))
            .then(if (fullscreen) Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)) else Modifier)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChromeButton(
            Icons.Filled.KeyboardArrowDown,
            if (fullscreen) "Exit full screen" else "Minimize player",
            onMinimize,
        )
        // The weighted spacer pins the minimize button to the left and pushes the rest to the
        // right end.
        Spacer(Modifier.weight(1f))
        // Null hides the button. Otherwise the icon and label show the current state and the label
        // names the action a tap takes.
        captions?.let { on ->
            ChromeButton(
                if (on) Icons.Filled.ClosedCaption else Icons.Filled.ClosedCaptionDisabled,
                if (on) "Turn captions off" else "Turn captions on",
                onCaptions,
            )
        }
        if (canSettings) ChromeButton(Icons.Filled.Settings, "Player settings", onSettings)
        if (canPip) ChromeButton(Icons.Filled.PictureInPictureAlt, "Pop out (picture-in-picture)", onPip)
        ChromeButton(
            if (fullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
            if (fullscreen) "Exit full screen" else "Full screen",
            onFullscreen,
        )
    }
}

/**
 * A 48dp touch target around a 28dp white icon; the label serves as the icon's content description
 * for accessibility.
 */
@Composable
private fun ChromeButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    IconButton(onClick, Modifier.size(48.dp)) {
        Icon(icon, contentDescription = label, Modifier.size(28.dp), tint = Color.White)
    }
}

/**
 * The mini-player bar. The video itself is drawn by the [PlayerLayer] overlay into this bar's
 * left slot. Tap or drag up expands; × closes the player.
 */
@Composable
fun MiniPlayerBar(host: PlayerHost, onExpand: () -> Unit) {
    // With nothing playing the bar draws nothing, so no mini slot is reported and PlayerLayer
    // can't choose Mini.
    val np = host.nowPlaying ?: return
    // Keyed on Unit, so the effect starts once per entry into composition and is disposed when the
    // bar leaves, even if the title changes.
    DisposableEffect(Unit) { MiniPlayerBarDisposable(host) }
    // Running vertical drag in pixels, negative meaning upward.
    var drag by remember { mutableStateOf(0f) }
    Row(
        Modifier
            .fillMaxWidth()
            .height(MiniPlayerHeight)
            .background(surface2)
            .topHairline(lineStrong)
            .clickable(onClickLabel = "Expand player", onClick = onExpand)
            .pointerInput(Unit) {
                // The deltas of one gesture are summed and expand fires only below -40. Example:
                // -25 then -20 gives -45 and expands; a total of -30 does nothing. Every start,
                // end or cancel resets the sum, so gestures never carry over.
                detectVerticalDragGestures(
                    onDragStart = { drag = 0f },
                    onDragEnd = { if (drag < -40f) onExpand(); drag = 0f },
                    onDragCancel = { drag = 0f },
                ) { _, amount -> drag += amount }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mini-slot anchor: the shared player animates between this and the watch page.
        Box(
            Modifier
                .fillMaxHeight()
                .aspectRatio(16f / 9f)
                .background(Color.Black)
                .onGloballyPositioned { host.reportMiniSlot(it.rectInRoot()) },
        ) {
            // Buffering spinner beneath the overlay player.
            if (host.engine.isBuffering) {
                // The spinner shows whenever the engine reports buffering, regardless of the
                // layer's mode.
                CircularProgressIndicator(Modifier.align(Alignment.Center).size(22.dp), sleeplessRed, strokeWidth = 2.dp)
            }
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // Title and channel are each cut to one line with an ellipsis, so the bar keeps its
            // fixed height.
            Text(np.title, color = textHi, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (np.isLive) { LiveBadge(); Spacer(Modifier.width(6.dp)) }
                Text(np.channelName, color = textMut, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The tap goes through the host, while the icon reads the engine's isPlaying, so the icon
        // follows the engine's actual state.
        IconButton({ host.togglePlay() }, Modifier.size(48.dp)) {
            val playing = host.engine.isPlaying
            Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = if (playing) "Pause" else "Play", Modifier.size(28.dp), tint = textHi)
        }
        // Closing goes through the host. Once nowPlaying clears, this bar and PlayerLayer both
        // stop drawing.
        IconButton({ host.close() }, Modifier.size(48.dp), content = PlayerLayerLambdas.closePlayerIcon)
    }
}

/**
 * Live-stream pill in the player's bottom corner. Polls the engine's distance from the live edge
 * every second; when more than [LIVE_EDGE_SLACK_MS] behind it becomes a "GO LIVE" button that
 * seeks back to the edge.
 */
@Composable
private fun LiveEdgePill(host: PlayerHost, controlsVisible: Boolean, modifier: Modifier) {
    // Null until the first poll. Null is treated as zero, which reads as caught up.
    var offset by remember { mutableStateOf<Long?>(null) }
    // Restarts for each new title.
    LaunchedEffect(host.nowPlaying?.key) {
        while (true) {
            // Polled once a second. The early return below comes after this effect, so polling
            // continues while the pill is hidden and it can reappear as soon as playback falls
            // behind.
            offset = host.engine.liveOffsetMs()
            delay(1000)
        }
    }
    // Strictly greater: at exactly 20,000 ms the pill still reads caught up, while at 25,000 ms it
    // becomes GO LIVE.
    val behind = (offset ?: 0L) > LIVE_EDGE_SLACK_MS
    // While caught up, it shows only alongside the controls.
    if (!behind && !controlsVisible) return
    Row(
        modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (behind) Color(0xCC1A1A1F) else sleeplessRed)
            .clickable(enabled = behind) { host.engine.seekToLiveEdge() }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is grey when behind and white when at the live edge.
        Box(Modifier.size(7.dp).clip(CircleShape).background(if (behind) Color(0xFF9A9AA5) else Color.White))
        Spacer(Modifier.width(6.dp))
        Text(if (behind) "GO LIVE" else "LIVE", color = Color.White, style = monoLabel)
    }
}
