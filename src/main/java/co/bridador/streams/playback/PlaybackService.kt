package co.bridador.streams.playback

import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSourceBitmapLoader
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CacheBitmapLoader
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import co.bridador.streams.AndroidGraph
import co.bridador.streams.data.AuthHttp

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

import java.util.concurrent.Executors

/**
 * Hosts the **one** player and the system [MediaSession] that drives the lock-screen / notification /
 * Bluetooth controls.
 *
 * The [MediaSession] gives the transport controls — play/pause, seek, metadata, and album art — without
 * any of that logic being hand-rolled in the UI.
 */
class PlaybackService : MediaSessionService() {
  /**
   * Set in onCreate and cleared in onDestroy, so it is null before creation and after destruction.
   */
  private var mediaSession: MediaSession? = null

  /** The artwork loader's thread, shut down in onDestroy. */
  private val artworkThread = Executors.newSingleThreadExecutor()

  @OptIn(UnstableApi::class) // Several of the media3 builders used here are annotated @UnstableApi.
  override fun onCreate() {
    // The framework's setup runs before the player and session are built.
    super.onCreate()
    // Artwork loads over the network, so the bitmap loader gets the *authenticated* OkHttp engine.
    val httpFactory =
      OkHttpDataSource.Factory(AuthHttp.client(AndroidGraph.session))
    // The same downloads store feeds the player's data source and maps items in onAddMediaItems.
    val downloads = AndroidGraph.downloads
    // The playback factory (local downloads, streaming over the network) drives the player.
    val player =
      ExoPlayer
        .Builder(this)
        .setMediaSourceFactory(
          DefaultMediaSourceFactory(this)
            .setDataSourceFactory(downloads.playbackDataSourceFactory),
        ).setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus = */ true)
        .setHandleAudioBecomingNoisy(true)
        .build()
    // Bounded memory cache in front of a single-threaded artwork loader.
    val artwork =
      CacheBitmapLoader(
        DataSourceBitmapLoader(
          MoreExecutors.listeningDecorator(artworkThread),
          DefaultDataSource.Factory(this, httpFactory),
        ),
      )
    // Items added by controllers are mapped through the downloads store, so a downloaded item plays from
    // its local copy.
    mediaSession =
      MediaSession
        .Builder(this, player)
        .setBitmapLoader(artwork)
        .setCallback(object : MediaSession.Callback {
          // Each item is swapped for its resolved form; count and order are kept, and the returned
          // future is already complete.
          override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
          ): ListenableFuture<MutableList<MediaItem>> =
            Futures.immediateFuture(mediaItems.map { downloads.resolve(it) }.toMutableList())
        }).build()
  }

  /**
   * Every controller gets the same session; after onDestroy this returns null.
   */
  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

  // When the task is removed the service only keeps running while something is actually playing.
  override fun onTaskRemoved(rootIntent: Intent?) {
    val player = mediaSession?.player
    // Stops when there is no session, when play isn't requested (a paused player), or when the
    // playlist is empty.
    if (player == null || !player.playWhenReady || player.mediaItemCount == 0) {
      stopSelf()
    }
  }

  override fun onDestroy() {
    mediaSession?.run {
      // The session does not release its player, so the player is released here, before the
      // session.
      player.release()
      release()
    }
    mediaSession = null
    artworkThread.shutdown()
    // The framework's teardown runs last, after the releases.
    super.onDestroy()
  }
}
