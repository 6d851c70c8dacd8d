/*
 * Plays one looping short video from a URL inside a Compose screen, fetching the media through an
 * authenticated OkHttp client. A player is built for each URL and released when the URL changes or
 * the composable leaves; a null URL gives no player, and every effect then does nothing. A
 * lifecycle observer keeps a foreground flag. The `playing` flag, the foreground flag and the
 * current player drive playback, muting and a half-second progress callback. A bare PlayerView
 * shows whichever player is current.
 */
package co.bridador.streams.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import co.bridador.streams.AndroidGraph
import co.bridador.streams.data.AuthHttp

import kotlinx.coroutines.delay

@Composable
fun ShortVideoPlayer(
    url: String?,
    playing: Boolean,
    muted: Boolean,
    fill: Boolean,
    modifier: Modifier,
    onProgress: (Long, Long) -> Unit,
) {
    val appContext = LocalContext.current.applicationContext
    // Rebuilt per URL and prepared at once, before playback is requested.
    val player = remember(url) {
        url?.let { target ->
            ExoPlayer.Builder(appContext)
                .setMediaSourceFactory(
                    DefaultMediaSourceFactory(appContext)
                        .setDataSourceFactory(
                            OkHttpDataSource.Factory(AuthHttp.client(AndroidGraph.session))
                        )
                )
                // Default attributes, audio focus handled by the player.
                .setAudioAttributes(AudioAttributes.DEFAULT, true)
                .setHandleAudioBecomingNoisy(true)
                .build()
                .apply {
                    // Loops the single media item without end.
                    repeatMode = Player.REPEAT_MODE_ONE
                    setMediaItem(MediaItem.fromUri(target))
                    prepare()
                }
        }
    }

    DisposableEffect(player) {
        onDispose { player?.release() }
    }

    // Pause when backgrounded; resume follows `playing`.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Seeded from the current state so that a screen composed while already started can play
    // without waiting for an ON_START event.
    val isForeground = remember {
        mutableStateOf(
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        )
    }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> isForeground.value = true
                Lifecycle.Event.ON_STOP -> isForeground.value = false
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Keyed on the foreground flag so that going to the background pauses, and coming back resumes
    // only if `playing` still holds.
    LaunchedEffect(player, playing, isForeground.value) {
        val p = player ?: return@LaunchedEffect
        if (playing && isForeground.value) {
            p.playWhenReady = true
        } else {
            p.playWhenReady = false
            // Seeking only when not playing means a backgrounded active video resumes where it
            // stopped, while a deselected one starts again from zero.
            if (!playing) p.seekTo(0)
        }
    }

    LaunchedEffect(player, muted) {
        player?.volume = if (muted) 0f else 1f
    }

    // Lets the polling loop call the newest callback without restarting when only the lambda
    // changes.
    val currentOnProgress by rememberUpdatedState(onProgress)

    LaunchedEffect(player, playing, isForeground.value) {
        val p = player ?: return@LaunchedEffect
        // The loop ends only when a change of player, `playing` or foreground cancels and restarts
        // this effect.
        while (playing && isForeground.value) {
            // Duration is negative while still unknown, so it is reported as 0 until then.
            currentOnProgress(p.currentPosition, p.duration.coerceAtLeast(0L))
            delay(500)
        }
    }

    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                useController = false
                isClickable = false
                isFocusable = false
                setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                // Keeps the last frame on screen when the player is swapped or reset, with a
                // transparent shutter behind it.
                setKeepContentOnPlayerReset(true)
            }
        },
        modifier = modifier,
        onRelease = { v -> v.player = null },
        update = { v ->
            if (v.player !== player) v.player = player
            v.resizeMode = if (fill) {
                // Zoom crops the video to cover the view, while fit shows the whole video and may
                // leave empty bars.
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        },
    )
}
