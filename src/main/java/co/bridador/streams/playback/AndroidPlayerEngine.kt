/*
 * Drives playback through a MediaController that connects asynchronously to PlaybackService, and
 * mirrors the player's state into Compose state fields. Calls made before the controller exists
 * are queued and replayed on the main executor once it connects; if the connection fails, they are
 * dropped. After every event batch a Player.Listener re-reads the playing and buffering flags,
 * aspect, height, available heights and speed, and it reports an emptied playlist or a disconnect
 * through the external-stop callback. Quality, data saver and captions are all applied by
 * rebuilding trackSelectionParameters, and PiP parameters derive their ratio and toggle button
 * from the current state.
 */
package co.bridador.streams.playback

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.util.Rational
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import co.bridador.streams.data.Qualities
import com.google.common.util.concurrent.ListenableFuture
import java.lang.ref.WeakReference

class AndroidPlayerEngine(context: Context) : PlayerEngine {
    private val app = context.applicationContext
    /**
     * Stays null until the connect future completes; onDisconnected resets it to null together
     * with future, so the next withController call reconnects.
     */
    var controller by mutableStateOf<MediaController?>(null)
        private set
    /**
     * A non-null value means a connection is in progress or already made; connect uses it to avoid
     * building a second controller.
     */
    private var future: ListenableFuture<MediaController>? = null
    override var isPlaying by mutableStateOf(false)
        private set
    override var isBuffering by mutableStateOf(false)
        private set
    override var videoAspect by mutableStateOf<Float?>(null)
        private set
    override val supportsPip =
        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
            app.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /**
     * Blocks queued by withController while no controller exists, run in insertion order after
     * connecting; stop and a failed connection clear them.
     */
    private val pending = mutableListOf<(MediaController) -> Unit>()

    private var onExternalStop: () -> Unit = {}

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // sync runs first, so state already shows not playing (mediaItemCount 0 forces
            // isPlaying false) before the stop callback fires.
            sync(player)
            // The playlist became empty
            if (Player.EVENT_TIMELINE_CHANGED in events &&
                player.mediaItemCount == 0
            ) {
                onExternalStop()
            }
        }
    }

    private fun sync(p: Player) {
        // playWhenReady stays true after the last item ends or when nothing is loaded, so those
        // cases are excluded.
        isPlaying = p.playWhenReady &&
            p.playbackState != Player.STATE_ENDED &&
            p.mediaItemCount > 0
        isBuffering = p.playbackState == Player.STATE_BUFFERING
        val s = p.videoSize
        // Pixel ratio is included: 1440x1080 with ratio 4/3 gives 1440*1.333/1080 ≈ 1.78. A zero
        // dimension gives null, which pipParams replaces with 16:9.
        videoAspect = if (s.width > 0 && s.height > 0)
            s.width * s.pixelWidthHeightRatio / s.height else null
        currentHeight = s.height.takeIf { it > 0 }
        videoHeights = heightsOf(p.currentTracks)
        speed = p.playbackParameters.speed
    }

    override var speed by mutableStateOf(1f)
        private set

    override var videoHeights by mutableStateOf<List<Int>>(emptyList())
        private set

    /**
     * Distinct supported video heights, highest first; tracks of 720, 1080, 720 and 0 become
     * [1080, 720], because 0 is dropped as unknown.
     */
    private fun heightsOf(tracks: Tracks): List<Int> =
        tracks.groups
            .filter { it.type == C.TRACK_TYPE_VIDEO }
            .flatMap { group ->
                (0 until group.length)
                    .filter { group.isTrackSupported(it) }
                    .map { group.getTrackFormat(it).height }
            }
            .filter { it > 0 }
            .distinct()
            .sortedDescending()

    override var currentHeight by mutableStateOf<Int?>(null)
        private set

    override var qualityOverride by mutableStateOf<Int?>(null)
        private set

    /**
     * Plain field rather than Compose state; setDataSaver reapplies the selection itself.
     */
    private var dataSaver = false

    override var captionLang by mutableStateOf<String?>(null)
        private set

    override val supportsCaptions = true

    /**
     * Last speed chosen for on-demand items; load restores it for non-live items, while live items
     * always play at 1x.
     */
    private var vodSpeed = 1f

    override fun setAutoPip(enabled: Boolean) { autoPipEnabled = enabled }
    var autoPipEnabled by mutableStateOf(true)
        private set

    /**
     * Any exception from the connectivity lookup counts as unmetered, so the data-saver cap is
     * then skipped.
     */
    private fun metered(): Boolean = runCatching {
        (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .isActiveNetworkMetered
    }.getOrDefault(false)

    /**
     * Priority: a height lock that some current video group can satisfy, then the data-saver cap
     * on a metered network, then no size limit. Video overrides are cleared first, so an earlier
     * lock never lingers.
     */
    private fun applyVideoSelection(c: Player) {
        val b = c.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        val lock = qualityOverride
        // If the locked height is missing from the current tracks, group is null and the
        // lower-priority rules apply, but qualityOverride stays set.
        val group = lock?.let {
            c.currentTracks.groups.firstOrNull { g ->
                g.type == C.TRACK_TYPE_VIDEO &&
                    (0 until g.length).any { g.getTrackFormat(it).height == lock }
            }
        }
        if (lock != null && group != null) {
            // first cannot fail here, because group was chosen for having a track at this height.
            val idx = (0 until group.length).first {
                group.getTrackFormat(it).height == lock
            }
            b.clearVideoSizeConstraints()
                .setOverrideForType(
                    TrackSelectionOverride(group.mediaTrackGroup, idx))
        } else if (dataSaver && metered()) {
            // Cap at 480p on metered networks while data saver is on
            b.setMaxVideoSize(Int.MAX_VALUE, Qualities.DATA_SAVER_CAP)
        } else {
            b.clearVideoSizeConstraints()
        }
        c.trackSelectionParameters = b.build()
    }

    /**
     * A null language disables text tracks entirely; otherwise text is enabled and the preferred
     * language is set, leaving the track choice to the selector.
     */
    private fun applyCaptions(c: Player) {
        val lang = captionLang
        c.trackSelectionParameters = c.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, lang == null)
            .setPreferredTextLanguage(lang)
            .build()
    }

    /**
     * On a live item the request is ignored and vodSpeed keeps its old value.
     */
    override fun selectSpeed(speed: Float) {
        withController { c ->
            if (currentIsLive) return@withController
            vodSpeed = speed
            c.setPlaybackSpeed(speed)
        }
    }

    /**
     * Passing null removes the lock and falls back to the data-saver or unconstrained rule.
     */
    override fun setQuality(height: Int?) {
        withController { c ->
            qualityOverride = height
            applyVideoSelection(c)
        }
    }

    /**
     * Does not connect; without a controller only the flag changes, and the next load applies it.
     */
    override fun setDataSaver(enabled: Boolean) {
        dataSaver = enabled
        controller?.let { applyVideoSelection(it) }
    }

    override fun selectCaption(lang: String?) {
        withController { c ->
            captionLang = lang
            applyCaptions(c)
        }
    }

    /**
     * No controller, TIME_UNSET and non-positive durations all report 0.
     */
    override fun durationMs(): Long {
        val d = controller?.duration ?: return 0L
        return if (d == C.TIME_UNSET || d <= 0L) 0L else d
    }

    private var currentIsLive = false

    /**
     * With a controller the block runs at once on the calling thread; otherwise it is queued and
     * connect starts, which does nothing if a connection is already under way.
     */
    private fun withController(block: (MediaController) -> Unit) {
        val existing = controller
        if (existing != null) { block(existing); return }
        pending.add(block)
        connect()
    }

    fun connect() {
        if (future != null) return
        val fut = MediaController.Builder(
            app,
            SessionToken(app, ComponentName(app, PlaybackService::class.java)),
        )
            .setListener(object : MediaController.Listener {
                // Clearing future lets a later call build a new controller.
                override fun onDisconnected(controller: MediaController) {
                    this@AndroidPlayerEngine.controller = null
                    this@AndroidPlayerEngine.future = null
                    isPlaying = false
                    onExternalStop()
                }
            })
            .buildAsync()
        future = fut
        fut.addListener({
            // On failure, future is cleared so a later call can retry; queued blocks are discarded
            // without running.
            val c = runCatching { fut.get() }.getOrNull() ?: run {
                future = null
                pending.clear()
                return@addListener
            }
            // The listener is attached before the controller is published and synced, so state
            // starts from the player's current values and then follows events.
            c.addListener(listener)
            controller = c
            sync(c)
            // A copy is iterated, so a block that clears pending, as stop does, cannot disturb the
            // loop.
            val run = pending.toList()
            pending.clear()
            run.forEach { it(c) }
        }, ContextCompat.getMainExecutor(app))
    }

    override fun load(item: NowPlaying) {
        withController { c ->
            val meta = MediaMetadata.Builder()
                .setTitle(item.title)
                .setArtist(item.channelName)
                .setArtworkUri(item.artworkUrl?.let { Uri.parse(it) })
                .setIsPlayable(true)
                .build()
            // Each caption becomes a WebVTT subtitle whose id is "cc-" plus its language, so "es"
            // gives "cc-es".
            val subs = item.captions.map { cc ->
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(cc.url))
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage(cc.lang).setLabel(cc.label)
                    .setId("cc-${cc.lang}").build()
            }
            val media = MediaItem.Builder()
                .setMediaId(item.key)
                .setUri(item.url)
                .setMediaMetadata(meta)
                .setSubtitleConfigurations(subs)
            // HLS items get an explicit M3U8 MIME type instead of relying on the player to infer
            // it from the URL.
            if (item.isHls) {
                media.setMimeType(MimeTypes.APPLICATION_M3U8)
            }
            currentIsLive = item.isLive
            // Per-item reset: the quality lock is cleared, and the initial caption is kept only if
            // the item offers it; initialCaption "fr" with only "en" captions gives null, which
            // disables text.
            qualityOverride = null
            captionLang =
                item.initialCaption?.takeIf { lang -> item.captions.any { it.lang == lang } }
            // Selection and captions are set before setMediaItem, so the new item prepares under
            // them.
            applyVideoSelection(c)
            applyCaptions(c)
            c.setPlaybackSpeed(if (item.isLive) 1f else vodSpeed)
            // A start position is used only for on-demand items with positive startMs; live items
            // start at the default position.
            if (item.startMs > 0 && !item.isLive) {
                c.setMediaItem(media.build(), item.startMs)
            } else {
                c.setMediaItem(media.build())
            }
            c.prepare()
            c.play()
        }
    }

    override fun positionMs() = controller?.currentPosition ?: 0L

    /**
     * Negative targets are clamped to 0.
     */
    override fun seekTo(ms: Long) {
        withController { c ->
            c.seekTo(ms.coerceAtLeast(0L))
        }
    }

    /**
     * Null when there is no controller, the item is not live, or the offset is unknown.
     */
    override fun liveOffsetMs(): Long? =
        controller?.takeIf { it.isCurrentMediaItemLive }
            ?.currentLiveOffset
            ?.takeIf { it != C.TIME_UNSET }

    override fun seekToLiveEdge() {
        withController { c ->
            c.seekToDefaultPosition()
            c.play()
        }
    }

    /**
     * An idle player needs prepare and an ended one is first moved to its default position,
     * otherwise play would leave it ended.
     */
    override fun changePlaying(playing: Boolean) {
        withController { c ->
            if (playing) {
                if (c.playbackState == Player.STATE_IDLE) c.prepare()
                if (c.playbackState == Player.STATE_ENDED) c.seekToDefaultPosition()
                c.play()
            } else {
                c.pause()
            }
        }
    }

    /**
     * Queued blocks are dropped, so a pending load cannot start after stop; the controller stays
     * connected with its items cleared.
     */
    override fun stop() {
        pending.clear()
        controller?.let {
            it.stop()
            it.clearMediaItems()
        }
        isPlaying = false
        videoAspect = null
    }

    /**
     * Held weakly, so the engine does not keep the activity alive; enterPip returns false once the
     * activity is gone.
     */
    internal var activity: java.lang.ref.WeakReference<Activity>? = null

    override fun setOnExternalStop(block: () -> Unit) {
        onExternalStop = block
    }

    companion object {
        /**
         * Broadcast by the PiP play/pause button; its intent is limited to this package.
         */
        const val ACTION_PIP_TOGGLE = "co.bridador.streams.PIP_TOGGLE"
    }

    /**
     * Returns false below API 26, without an activity, or if the platform call throws; auto-enter
     * is requested only while playing with autoPipEnabled.
     */
    override fun enterPip(): Boolean {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return false
        val act = activity?.get() ?: return false
        return runCatching {
            act.enterPictureInPictureMode(pipParams(act, autoEnter = isPlaying && autoPipEnabled))
        }.getOrDefault(false)
    }

    @androidx.annotation.RequiresApi(android.os.Build.VERSION_CODES.O)
    internal fun pipParams(
        context: Context,
        autoEnter: Boolean,
    ): PictureInPictureParams {
        require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        // The platform rejects PiP ratios outside 1:2.39 to 2.39:1. Without a known size the ratio
        // falls back to 16:9. Thousandths are rounded up, so the lower bound stays inside it.
        val aspect = (videoAspect ?: (16f / 9f)).coerceIn(1f / 2.39f, 2.39f)
        // The lower bound 1/2.39 ≈ 0.41841 becomes ceil(418.41) = 419, giving 419/1000; the upper
        // bound gives 2390/1000.
        val b = PictureInPictureParams.Builder()
            .setAspectRatio(
                Rational(kotlin.math.ceil(aspect * 1000).toInt(), 1000))
        val playing = isPlaying
        // Icon and title reflect isPlaying when the params are built; the button does not update
        // itself afterwards.
        val toggle = RemoteAction(
            Icon.createWithResource(context, if (playing)
                android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play),
            if (playing) "Pause" else "Play",
            if (playing) "Pause" else "Play",
            PendingIntent.getBroadcast(
                context, 0,
                Intent(ACTION_PIP_TOGGLE).setPackage(context.packageName),
                PendingIntent.FLAG_IMMUTABLE or
                    PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        b.setActions(listOf(toggle))
        // Auto-enter and seamless resize are only set on API 31 and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            b.setAutoEnterEnabled(autoEnter)
            b.setSeamlessResizeEnabled(true)
        }
        return b.build()
    }
}
