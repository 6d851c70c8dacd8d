package co.bridador.streams.platform

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.ui.PlayerView
import co.bridador.streams.playback.AndroidPlayerEngine
import co.bridador.streams.playback.PlayerEngine
import co.bridador.streams.playback.PlayerHost
import java.lang.ref.WeakReference
import kotlin.math.abs

@Composable
fun PlayerSurface(
	engine: PlayerEngine,
	modifier: Modifier,
	interactive: Boolean,
	onTap: () -> Unit,
	onSwipe: (up: Boolean) -> Unit,
	onControlsVisible: (Boolean) -> Unit,
) {
	// Throws ClassCastException if handed any other PlayerEngine.
	val e = engine as AndroidPlayerEngine
	// Keyed on Unit, so connect runs once each time this surface enters composition.
	LaunchedEffect(Unit) { e.connect() }
	val controller = e.controller
	// Capture the latest callbacks so the PlayerView listeners (created once) never go stale.
	val tapState by rememberUpdatedState(onTap)
	val swipeState by rememberUpdatedState(onSwipe)
	val visibleState by rememberUpdatedState(onControlsVisible)
	val interactiveNowState by rememberUpdatedState(interactive)

	AndroidView(
		modifier = modifier,
		factory = { ctx ->
			PlayerView(ctx).apply {
				setShutterBackgroundColor(android.graphics.Color.BLACK)
				setBackgroundColor(android.graphics.Color.BLACK)
				resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
				setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
				setControllerVisibilityListener(
					PlayerView.ControllerVisibilityListener { visibility ->
						visibleState(visibility == View.VISIBLE)
					},
				)
				// 48dp in pixels, e.g. 132px at density 2.75. The 600 velocity below is raw px/s
				// and is not scaled by density.
				val minFling = resources.displayMetrics.density * 48f
				val gesture = GestureDetector(
					ctx,
					object : GestureDetector.SimpleOnGestureListener() {
						// Returning true from onDown is what makes the detector keep tracking the
						// gesture; otherwise onSingleTapUp and onFling never fire.
						override fun onDown(ev: MotionEvent) = true

						override fun onSingleTapUp(ev: MotionEvent): Boolean {
							// Reveal our overlay only while the in-view controller is suppressed
							// (overlay mode); when interactive the Player's own tap content handles it.
							if (!interactiveNowState) tapState()
							return false // single taps also reach the player's built-in controller
						}

						override fun onFling(
							e1: MotionEvent?,
							e2: MotionEvent,
							vx: Float,
							vy: Float,
						): Boolean {
							// Without the starting event there is no distance to measure, so the
							// fling is left to the player.
							e1 ?: return false
							// Worked example: with dx = 100px, a swipe needs |dy| > 150px, |dy|
							// above minFling and |vy| above 600px/s. Negative dy means the finger
							// moved up the screen.
							val dy = e2.y - e1.y
							val dx = e2.x - e1.x
							// Treat only a clearly vertical, fast fling as a swipe; diagonal or
							// horizontal flings fall through to the player's default handling.
							if (abs(dy) > minFling && abs(dy) > abs(dx) * 1.5f && abs(vy) > 600f) {
								swipeState(dy < 0) // up-swipe (negative dy)
								return true
							}
							return false
						}
					},
				)
				setOnTouchListener { _, ev ->
					gesture.onTouchEvent(ev)
					// The detector always sees the event first. Returning true outside interactive
					// mode consumes the touch so PlayerView's own controller never reacts. In
					// interactive mode it returns false so PlayerView still handles taps.
					!interactiveNowState
				}
			}
		},
		update = { view ->
			// Cheap to call; just make sure the view is bound to the current controller.
			if (view.player !== controller) view.player = controller
			// Pin the trickplay settings gear hidden.
			view.findViewById<android.view.View>(androidx.media3.ui.R.id.exo_settings)?.visibility =
				android.view.View.GONE
			if (view.useController != interactive) {
				view.useController = interactive
				// In overlay mode the in-view controller is gone, so report its controls as hidden.
				if (!interactive) visibleState(false)
			}
		},
	)
}

private fun Context.findActivity(): Activity? {
	var c: Context = this
	while (c !is Activity) {
		// Walks wrapper contexts down to their base. The result is null when the chain ends in a
		// non-wrapper that is not an Activity.
		c = (c as? ContextWrapper)?.baseContext ?: return null
	}
	return c
}

/**
 * True if the user has the system auto-rotate toggle ON. Auto-rotate OFF is how the user locks a
 * chosen orientation, so this gate is what makes our manual orientation respect that lock.
 */
private fun autoRotateOn(context: Context): Boolean = runCatching {
	// If the setting cannot be read, auto-rotate is treated as ON, which allows forcing portrait
	// and releasing landscape locks.
	Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION) == 1
}.getOrDefault(true)

@Composable
fun PlayerSystemEffects(host: PlayerHost, watchVisible: Boolean) {
	val context = LocalContext.current
	// Without a ComponentActivity no system effects are installed at all.
	val activity = context.findActivity() as? ComponentActivity ?: return
	val engine = host.engine as AndroidPlayerEngine
	// Phones force landscape in fullscreen; tablets (sw >= 600dp) never force rotation.
	val phone = activity.resources.configuration.smallestScreenWidthDp < 600

	DisposableEffect(activity) {
		// Held weakly so the engine cannot keep a destroyed Activity alive.
		engine.activity = WeakReference(activity)
		// Set when PiP is left while the Activity is still started; a following ON_STOP then pauses
		// playback, while ON_RESUME clears it.
		var leftPip = false
		val pipListener = Consumer<PictureInPictureModeChangedInfo> { info ->
			host.inPip = info.isInPictureInPictureMode
			if (!info.isInPictureInPictureMode) {
				if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
					// PiP closed while the Activity is no longer visible.
					engine.changePlaying(false)
				} else {
					// Left PiP while still visible; decide on the next lifecycle event.
					leftPip = true
				}
			}
		}
		activity.addOnPictureInPictureModeChangedListener(pipListener)
		val lifecycleObserver = LifecycleEventObserver { _, event ->
			when (event) {
				Lifecycle.Event.ON_RESUME -> leftPip = false
				Lifecycle.Event.ON_STOP -> {
					if (leftPip) {
						leftPip = false
						engine.changePlaying(false)
					}
				}
				else -> {}
			}
		}
		activity.lifecycle.addObserver(lifecycleObserver)
		// Before Android 12, enter PiP when the user leaves the app while auto-PiP is enabled and
		// something is playing. On Android 12+ the PictureInPictureParams handle this instead.
		val leaveHint = Runnable {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
				engine.autoPipEnabled &&
				host.nowPlaying != null &&
				engine.isPlaying
			) {
				host.enterPip()
			}
		}
		activity.addOnUserLeaveHintListener(leaveHint)
		val pipToggleReceiver = object : BroadcastReceiver() {
			override fun onReceive(c: Context?, intent: Intent?) {
				if (intent?.action == "co.bridador.streams.PIP_TOGGLE") host.togglePlay()
			}
		}
		val filter = IntentFilter("co.bridador.streams.PIP_TOGGLE")
		// Registered as not exported, so only broadcasts from this app can toggle playback.
		ContextCompat.registerReceiver(
			activity, pipToggleReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED,
		)
		onDispose {
			activity.removeOnPictureInPictureModeChangedListener(pipListener)
			activity.lifecycle.removeObserver(lifecycleObserver)
			activity.removeOnUserLeaveHintListener(leaveHint)
			// unregisterReceiver throws if the receiver is not registered. That failure is ignored
			// here.
			runCatching { activity.unregisterReceiver(pipToggleReceiver) }
			// Cleared only if it still points at this Activity, so a replacement that already
			// registered itself is not wiped.
			if (engine.activity?.get() === activity) engine.activity = null
		}
	}

	// Keep the OS PiP window's shape/rect and the auto-enter PiP trigger in sync with what is
	// playing, whether auto-PiP is enabled, and whether it is currently playing.
	val np = host.nowPlaying
	val playing = engine.isPlaying
	val aspect = engine.videoAspect
	val autoPip = engine.autoPipEnabled
	// Re-pushes the params whenever the item, play state, aspect or auto-PiP setting changes.
	LaunchedEffect(np?.key, playing, aspect, autoPip) {
		// setPictureInPictureParams needs API 26. Failures are swallowed so a rejected update
		// cannot crash composition.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && engine.supportsPip) {
			runCatching {
				activity.setPictureInPictureParams(
					engine.pipParams(activity, autoPip && np != null && playing),
				)
			}
		}
	}

	// Full immersive (hide system bars) only when the player surface covers the whole screen (and
	// not in PiP, where the system manages the window); otherwise leave the bars visible.
	val immersive = host.fullscreen && watchVisible && !host.inPip
	LaunchedEffect(immersive) {
		val ctl = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
		if (immersive) {
			// Swiping shows the bars temporarily; they hide again on their own.
			ctl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
			ctl.hide(WindowInsetsCompat.Type.systemBars())
		} else {
			ctl.show(WindowInsetsCompat.Type.systemBars())
		}
	}

	// Re-assert the orientation this fullscreen state asks for.
	val fs = host.fullscreen
	LaunchedEffect(fs, watchVisible) {
		if (!phone) return@LaunchedEffect // tablets never force rotation
		if (!watchVisible) {
			// Leaving the watch screen always hands orientation back to the system, even if
			// fullscreen forced it.
			activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
			return@LaunchedEffect
		}
		// Never touch orientation unless the user explicitly chose fullscreen this session. Merely
		// watching a stream leaves rotation entirely untouched (including any lock).
		if (!host.fullscreenByUser) return@LaunchedEffect
		val deviceLandscape =
			activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
		val target = when {
			// Entering fullscreen: only force landscape when the device isn't already landscape.
			fs && !deviceLandscape -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
			// Leaving fullscreen out of landscape: force portrait only when auto-rotate is ON; with
			// auto-rotate OFF hand the orientation back to the system so the user's lock applies.
			!fs && deviceLandscape ->
				if (autoRotateOn(activity)) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
			// Already where we need to be (e.g. fullscreen on a landscape device with auto-rotate OFF):
			// leave the lock untouched.
			else -> activity.requestedOrientation
		}
		activity.requestedOrientation = target
	}

	// Hand orientation back to the sensor once the device physically matches our lock: a portrait
	// lock once the device is upright, a landscape lock once it is held landscape with auto-rotate ON.
	DisposableEffect(activity) {
		val watcher = object : OrientationEventListener(activity) {
			override fun onOrientationChanged(deg: Int) {
				// Reported as unknown when the device lies flat; no lock is released then.
				if (deg == ORIENTATION_UNKNOWN) return
				val req = activity.requestedOrientation
				// Only our own portrait or landscape locks are released; anything else is left alone.
				val shouldRelease = when (req) {
					// Within 25° of upright in the natural orientation, 0° or 360°.
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> deg <= 25 || deg >= 335
					// Within 30° of either landscape side, at 90° and 270°.
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE -> (deg in 240..300 || deg in 60..120) && autoRotateOn(activity)
					else -> false
				}
				if (shouldRelease) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
			}
		}
		// On devices without an orientation sensor, forced locks are only cleared by the
		// fullscreen effect above.
		if (watcher.canDetectOrientation()) watcher.enable()
		onDispose { watcher.disable() }
	}
}

/**
 * Intercepts the system back gesture/button while [enabled].
 */
@Composable
fun SystemBackHandler(enabled: Boolean, onBack: () -> Unit) {
	BackHandler(enabled = enabled, onBack = onBack)
}
