package co.bridador.streams.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import co.bridador.streams.data.ReportTarget
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.download.DownloadSync
import co.bridador.streams.notify.AlertPolicy
import co.bridador.streams.notify.AlertTaps
import co.bridador.streams.notify.AlertTarget
import co.bridador.streams.platform.LocalPlatform
import co.bridador.streams.platform.PlatformServices
import co.bridador.streams.platform.PlayerSystemEffects
import co.bridador.streams.platform.SystemBackHandler
import co.bridador.streams.platform.epochMillis
import co.bridador.streams.playback.PlayerHost
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.nav.SideDrawerContent
import co.bridador.streams.ui.nav.DrawerEdgeTab
import co.bridador.streams.ui.nav.LocalOpenDrawer
import co.bridador.streams.ui.nav.SleeplessBottomBar
import co.bridador.streams.ui.nav.SleeplessNavHost
import co.bridador.streams.ui.player.MiniPlayerBar
import co.bridador.streams.ui.player.PlayerLayer
import co.bridador.streams.ui.player.ProgressReporter
import co.bridador.streams.ui.screens.CardMenuHost
import co.bridador.streams.ui.screens.LocalCardMenu
import co.bridador.streams.ui.screens.DownloadSheet
import co.bridador.streams.ui.screens.LocalDownloadVideo
import co.bridador.streams.ui.screens.ReportSheet
import co.bridador.streams.ui.screens.WatchLaterSheet
import co.bridador.streams.ui.screens.LocalSaveToList
import co.bridador.streams.ui.theme.CardRadius
import co.bridador.streams.ui.theme.Ink
import co.bridador.streams.ui.theme.SleeplessTheme
import co.bridador.streams.ui.theme.Surface3
import co.bridador.streams.ui.theme.TextHi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun SleeplessRoot(repo: SleeplessRepository, platform: PlatformServices) {
    // Screens read `LocalPlatform.current`; the root is its single provider.
    CompositionLocalProvider(LocalPlatform provides platform) { SleeplessTheme {
        val nav = rememberNavController()
        // The state starts at null, so the shell begins signed out until the flow emits.
        val token by repo.tokenFlow.collectAsState(initial = null)
        // A blank token counts as signed out, just like a null one.
        val loggedIn = !token.isNullOrBlank()

        // Bottom-nav hide-on-scroll: one shared visibility flag, flipped by the root's
        // NestedScrollConnection as the nav host's content scrolls.
        val barVisible = remember { mutableStateOf(true) }
        // Whether a Shorts screen is in front; the scroll connection leaves the bar alone then.
        val shortsShowing = remember { mutableStateOf(false) }
        val hideOnScroll = remember { HideOnScrollConnection(shortsShowing, barVisible) }
        val entryState = nav.currentBackStackEntryAsState()
        val entry by entryState
        val route = entry?.destination?.route

        // Each new route shows the bar again and records whether it is a Shorts route.
        LaunchedEffect(route) { updateShortsState(barVisible, entryState, shortsShowing) }

        // The block list is refreshed each time the session turns live, including after a sign-in
        // that follows a sign-out.
        LaunchedEffect(loggedIn) { refreshIfLoggedIn(loggedIn, repo) }
        // A pending alert tap is routed once the session is live.
        val alert = AlertTaps.pending.collectAsState()
        // The link stays pending while signed out, and this effect runs again when `loggedIn`
        // turns true. It is taken only after routing, so a tap made before sign-in still lands
        // once the session starts.
        LaunchedEffect(alert.value, loggedIn) { routeAndConsumeAlert(loggedIn, nav, repo, alert) }

        val host = platform.player
        val np = host.nowPlaying
        val slot = host.watchSlot
        // Whether the current back-stack entry owns the player slot for the video now playing.
        val watchVisible = np != null && slot != null && slot.owner == entry?.id && slot.key == np.key
        // Mini bar only off-watch, never mid-PiP, and never on a Shorts route.
        val onShorts = Dest.isShorts(route)
        // `watchVisible` is already false when nothing plays, so the `np != null` check here
        // guards that case as well.
        val miniVisible = np != null && loggedIn && !watchVisible && !host.inPip && !onShorts
        // Fullscreen counts only while this entry owns the player for the current video.
        val fullscreenNow = host.fullscreen && watchVisible
        // Opens the Watch screen for whatever is playing (mini bar and player layer).
        val onExpand = remember(host, nav) { ExpandAction(host, nav) }

        // Leaving the Watch screen ends fullscreen.
        LaunchedEffect(watchVisible) { exitFullscreenWhenWatchHidden(watchVisible, host) }

        val windowInfo = LocalWindowInfo.current
        val density = LocalDensity.current
        val win = windowInfo.containerSize
        val landscape = win.width > win.height
        // Below this, the window is a PHONE (its smallest side under 600dp); above it, a tablet.
        val phone = with(density) { minOf(win.width, win.height).toDp() } < 600.dp
        // On phones the Watch screen follows the window: landscape enters fullscreen, portrait leaves it.
        LaunchedEffect(landscape, watchVisible) { restoreFullscreenOnLandscape(watchVisible, phone, win, host, landscape) }

        // Tracks the previous sign-in state so a sign-out can be told apart from a signed-out start.
        // `wasLoggedIn` starts false, so a session that begins signed out never stops the player.
        val wasLoggedIn = remember { mutableStateOf(false) }
        LaunchedEffect(loggedIn) { handleLoginChange(loggedIn, host, platform, wasLoggedIn) }
        // Saved downloads are revalidated while signed in.
        LaunchedEffect(loggedIn) { revalidateDownloads(loggedIn, platform, repo) }

        // Re-evaluate auto-PiP whenever the setting changes.
        val pipOnLeave = repo.pipOnLeave.collectAsState(initial = true)
        // The setting starts as true until the stored value arrives.
        LaunchedEffect(pipOnLeave.value) { applyAutoPip(host, pipOnLeave) }

        PlayerSystemEffects(host, watchVisible)

        // Data-saver → cap auto-quality.
        val dataSaver = repo.dataSaver.collectAsState(initial = false)
        // Data-saver starts as false, so the quality cap applies only once the stored value says
        // so.
        LaunchedEffect(dataSaver.value) { applyDataSaver(host, dataSaver) }

        // Report resume points only when signed in.
        if (loggedIn) ProgressReporter(host, repo)

        // Per-card "Save to list" sheet, hoisted above the Scaffold so it floats over whatever
        // screen it was opened from; `saveFor` holds the target video id (null = closed).
        val saveFor = remember { mutableStateOf<Int?>(null) }
        // Per-card "Download" sheet, hoisted the same way and exposed as `LocalDownloadVideo`.
        // Signed out (or without download support) the local is null, which disables the action.
        val downloadFor = remember { mutableStateOf<Int?>(null) }
        // App-wide long-press card menu: Report raises [cardReport] over the whole shell, and its
        // messages go to [cardNotice].
        val cardReport = remember { mutableStateOf<ReportTarget?>(null) }
        val cardNotice = remember { SnackbarHostState() }
        val noticeScope = rememberCoroutineScope()
        // The card menu is rebuilt only when `nav` changes. Its callbacks write to remembered
        // state holders, which stay the same across recompositions.
        val cardMenu = remember(nav) {
            CardMenuHost(nav, report = { cardReport.value = it }, notice = {
                noticeScope.launch { showCardNotice(cardNotice, it) }
            })
        }

        // The side drawer, hosted at the root so it can be opened from any signed-in screen.
        val drawer = rememberDrawerState(DrawerValue.Closed)
        val scope = rememberCoroutineScope()
        // These are exact matches against route patterns, so any other Watch-like route does not
        // count as Watch here.
        val onWatch = route == "watch/video/{id}" || route == "watch/live/{channelId}"
        // Drawer reachable on every signed-in non-login screen; never mid-fullscreen / PiP.
        val drawerAllowed = loggedIn && !fullscreenNow && !host.inPip && route != null && route != "login"
        // When the drawer is not allowed, `LocalOpenDrawer` receives null instead of an opener.
        val openDrawer: (() -> Unit)? =
            if (drawerAllowed) remember<() -> Unit>(scope, drawer) { { scope.launch { openDrawer(drawer) } } } else null

        // Collapse the drawer once it's no longer allowed.
        // This closes a drawer left open when it becomes disallowed, such as on entering
        // fullscreen or PiP, signing out, or reaching the login route.
        LaunchedEffect(drawerAllowed) { closeDrawerIfNotAllowed(drawerAllowed, drawer) }
        val onCloseDrawer = remember(scope, drawer) { CloseDrawerAction(scope, drawer) }

        CompositionLocalProvider(
            LocalSaveToList provides (if (loggedIn) remember { { id: Int -> saveFor.value = id } } else null),
            LocalDownloadVideo provides (
                if (loggedIn && platform.downloads.supported) remember { { id: Int -> downloadFor.value = id } } else null
            ),
            LocalOpenDrawer provides openDrawer,
            LocalCardMenu provides (if (loggedIn) cardMenu else null),
        ) {
        // The signed-in menu as a ModalNavigationDrawer wrapping the whole shell. Gesture-swipe is
        // off on Watch unless the drawer is already open.
        ModalNavigationDrawer(
            drawerContent = {
                SideDrawerContent(repo, nav, loggedIn && (drawer.isOpen || drawer.isAnimationRunning), onCloseDrawer)
            },
            drawerState = drawer,
            gesturesEnabled = drawerAllowed && (!onWatch || drawer.isOpen),
            scrimColor = Color(0x99000002),
        ) {
            // Children stack in order. The shell comes first, then the player layer, the edge tab
            // and the snackbar, each drawn over the ones before it.
            Box(Modifier.fillMaxSize().background(Ink)) {
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                containerColor = Ink,
                bottomBar = {
                    // No bottom bar when signed out, in fullscreen or in PiP.
                    if (loggedIn && !fullscreenNow && !host.inPip) {
                                // The column takes the navigation-bar inset itself, so the mini
                                // bar and the nav bar sit above the system bar.
                                Column(verticalArrangement = Arrangement.Top,
                                    modifier = Modifier.fillMaxWidth().background(Ink).navigationBarsPadding()) {
                                    // Mini bar above the nav bar.
                                    AnimatedVisibility(visible = miniVisible,
                                        enter = slideInVertically(tween(220)) { it } + fadeIn(tween(220)), exit = fadeOut(tween(150))) {
                                        MiniPlayerBar(host, onExpand)
                                    }
                                    // The slide removes the bar from layout, so the content grows
                                    // into the freed space.
                                    AnimatedVisibility(visible = barVisible.value,
                                        enter = slideInVertically(tween(220)) { it } + fadeIn(tween(220)),
                                        exit = slideOutVertically(tween(200)) { it } + fadeOut(tween(200))) {
                                        SleeplessBottomBar(nav)
                                    }
                                }
                            }
                },
            ) { pad ->
                SleeplessNavHost(nav, repo, loggedIn, Modifier.padding(pad).consumeWindowInsets(pad).nestedScroll(hideOnScroll))
                // Back in fullscreen → leave fullscreen.
                SystemBackHandler(fullscreenNow) { host.setFullscreen(false, true) }
                // Back with the drawer open → close it.
                SystemBackHandler(drawer.isOpen, onCloseDrawer)
            }
            // The player layer, over the shell.
            PlayerLayer(host, watchVisible, miniVisible, { nav.popBackStack() }, onExpand, { lang ->
                scope.launch { setCaptions(repo, lang) }
            })
            // The edge tab that opens the drawer, off Watch and Shorts while the drawer is closed.
            if (drawerAllowed && !onWatch && !onShorts && !drawer.isOpen) {
                // The tab shows only when `drawerAllowed` is true, so `openDrawer` is non-null
                // whenever it can be tapped.
                DrawerEdgeTab({ openDrawer?.invoke() }, Modifier.align(Alignment.CenterStart).statusBarsPadding())
            }
            // The shell's snackbar sits over the player for the card menu.
            SnackbarHost(
                cardNotice,
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                    .padding(start = 12.dp, end = 12.dp, bottom = 132.dp),
                snackbar = cardNoticeSnackbar,
            )
            }
        }
        // The save-to-list sheet.
        saveFor.value?.let { id ->
            WatchLaterSheet(
                repo = repo, videoId = id,
                onDismiss = { saveFor.value = null },
            )
        }
        // App-wide card-menu Report sheet; [cardReport] gates it.
        cardReport.value?.let { target ->
            ReportSheet(repo, target, onDismiss = { cardReport.value = null })
        }
        // Hoisted download sheet, parallel to the save sheet above.
        downloadFor.value?.let { id ->
            DownloadSheet(
                repo = repo, videoId = id,
                onDismiss = { downloadFor.value = null },
                onOpenDownloads = { nav.navigate("downloads") { launchSingleTop = true } },
            )
        }
        } // end CompositionLocalProvider
    } }
}

/** Lands an alert tap in the right place. A channel `loc` is resolved by looking the channel
 *  up: a live channel opens its live Watch route, otherwise its channel page; an unresolved
 *  channel or an Inbox target opens the notifications screen. */
private suspend fun routeAlert(nav: NavHostController, repo: SleeplessRepository, link: String) {
    fun inbox() {
        // `popUpTo("home")` clears the entries above home, and `launchSingleTop` stops a second
        // notifications entry from stacking on top.
        nav.navigate("notifications") { popUpTo("home"); launchSingleTop = true }
    }
    when (val t = AlertPolicy.target(link)) {
        is AlertTarget.Video -> nav.navigate(Dest.watchVideo(t.id))
        is AlertTarget.ChannelId -> nav.navigate(Dest.channel(t.id))
        is AlertTarget.Post -> nav.navigate(Dest.post(t.id))
        AlertTarget.Inbox -> inbox()
        is AlertTarget.ChannelLoc -> {
            // Cancellation is rethrown so a cancelled effect still stops. Any other failure counts
            // as an unresolved channel and falls back to the inbox.
            val c = try {
                // If several channels share a `loc`, the first match wins.
                repo.channels().firstOrNull { it.loc == t.loc }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            when {
                c == null -> inbox()
                c.isLive -> nav.navigate(Dest.watchLive(c.id))
                else -> nav.navigate(Dest.channel(c.id))
            }
        }
    }
}

// If an alert tap is pending, navigate straight to it (once logged in)
// and consume it so it fires only once.
internal suspend fun routeAndConsumeAlert(
    loggedIn: Boolean, nav: NavHostController, repo: SleeplessRepository,
    alertState: State<Pair<Long, String>?>,
) {
    val alert = alertState.value
    // Consumed only after routing, so a tap seen while logged out stays pending until login.
    if (alert != null && loggedIn) {
        routeAlert(nav, repo, alert.second)
        AlertTaps.consume()
    }
}

// Hides the bottom bar on scroll down and shows it on scroll up. While Shorts
// is showing the bar is left alone. Consumes none of the scroll.
private class HideOnScrollConnection(
    private val shortsShowing: MutableState<Boolean>,
    private val barVisible: MutableState<Boolean>,
) : NestedScrollConnection {
    /**
     * Shorts is checked first, so the bar keeps whatever state it had when Shorts opened.
     */
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (shortsShowing.value) return Offset.Zero
        // Moves of 3px or less change nothing, so small jitters don't flip the bar.
        if (available.y < -3f) barVisible.value = false  // scrolling down
        else if (available.y > 3f) barVisible.value = true  // scrolling up
        return Offset.Zero
    }
}

/**
 * Re-shows the bar on every call; a null entry or route reaches Dest.isShorts as null.
 */
internal fun updateShortsState(barVisible: MutableState<Boolean>, entryState: State<NavBackStackEntry?>, shortsShowing: MutableState<Boolean>) {
    barVisible.value = true
    shortsShowing.value = Dest.isShorts(entryState.value?.destination?.route)
}

internal suspend fun refreshIfLoggedIn(loggedIn: Boolean, repo: SleeplessRepository) {
    // Logged-out callers skip refreshBlocks entirely; nothing else happens.
    if (loggedIn) {
        repo.refreshBlocks()
    }
}

/** Opens the Watch screen for whatever is playing. */
private fun expand(host: PlayerHost, nav: NavHostController) {
    // This reads `host.nowPlaying` at call time rather than the `np` captured when this
    // composition ran.
    val item = host.nowPlaying ?: return
    // `launchSingleTop` keeps a repeat expand from stacking a second Watch entry.
    nav.navigate(item.route) { launchSingleTop = true }
}

/**
 * A no-argument callback that runs expand with the captured host and navigation controller.
 */
internal class ExpandAction(
    val host: PlayerHost,
    val nav: NavHostController,
) : () -> Unit {

    override fun invoke() {
        expand(host, nav)
    }
}

// Leaving the watch route drops fullscreen.
internal suspend fun exitFullscreenWhenWatchHidden(watchVisible: Boolean, host: PlayerHost) {
    // Acts only when fullscreen is on; otherwise the host is untouched.
    if (!watchVisible && host.fullscreen) host.setFullscreen(false, false)
}

// On a phone on the watch route, fullscreen follows the orientation once the
// window has a width.
internal suspend fun restoreFullscreenOnLandscape(watchVisible: Boolean, phone: Boolean, win: IntSize, host: PlayerHost, landscape: Boolean) {
    // Zero width means the window isn't measured yet, so fullscreen stays unchanged.
    if (watchVisible && phone && win.width > 0) host.setFullscreen(landscape, false)
}

// Logging out closes the player and removes all saved downloads, but only
// when a logged-in session is actually lost.
internal suspend fun handleLoginChange(loggedIn: Boolean, host: PlayerHost, platform: PlatformServices, wasLoggedIn: MutableState<Boolean>) {
    if (wasLoggedIn.value && !loggedIn) {
        host.close()
        platform.downloads.removeAll()
    }
    // Updated on every call, so only a true-to-false change triggers cleanup; starting logged out
    // never clears downloads.
    wasLoggedIn.value = loggedIn
}

// While logged in, revalidate saved downloads every six hours.
internal suspend fun revalidateDownloads(loggedIn: Boolean, platform: PlatformServices, repo: SleeplessRepository) {
    if (!loggedIn || !platform.downloads.supported) return
    while (true) {
        // A failed pass is swallowed so the loop keeps running; the next try comes after 6 ×
        // 3,600,000 = 21,600,000 ms.
        runCatching { DownloadSync.revalidate(repo, platform.downloads, epochMillis()) }
        delay(6 * 3_600_000L)
    }
}

// Keep the host's auto-PiP in sync with the setting.
internal suspend fun applyAutoPip(host: PlayerHost, pipOnLeave: State<Boolean>) { host.autoPip = pipOnLeave.value }

// Keep the engine's data saver in sync with the setting.
internal suspend fun applyDataSaver(host: PlayerHost, dataSaver: State<Boolean>) { host.engine.setDataSaver(dataSaver.value) }

// One notice at a time: dismiss the current one before showing the next.
internal suspend fun showCardNotice(cardNotice: SnackbarHostState, msg: String) {
    // Without this dismiss, showSnackbar would wait behind the current notice.
    cardNotice.currentSnackbarData?.dismiss()
    cardNotice.showSnackbar(msg)
}

// Captions are enabled whenever a language is given
internal suspend fun setCaptions(repo: SleeplessRepository, lang: String?) {
    // A null lang turns captions off and passes null as the language.
    repo.setCaptions(lang != null, lang)
}

/**
 * Suspends until the drawer finishes opening, so call it from a coroutine.
 */
suspend fun openDrawer(drawer: DrawerState) = drawer.open()

private fun closeDrawer(scope: CoroutineScope, drawer: DrawerState) {
    scope.launch { drawer.close() }
}

/**
 * Wraps closeDrawer with its scope and drawer as a no-argument callback.
 */
internal class CloseDrawerAction(
    val scope: CoroutineScope,
    val drawer: DrawerState,
) : () -> Unit {

    override fun invoke() {
        closeDrawer(scope, drawer)
    }
}

internal suspend fun closeDrawerIfNotAllowed(drawerAllowed: Boolean, drawer: DrawerState) {
    // Leaves an allowed or already closed drawer alone; otherwise snaps shut without animation.
    if (!drawerAllowed && drawer.isOpen) {
        drawer.snapTo(DrawerValue.Closed)
    }
}

// Snackbar shown by the root scaffold's snackbar host.
internal val cardNoticeSnackbar: @Composable (SnackbarData) -> Unit = { data ->
    Snackbar(
        snackbarData = data,
        shape = RoundedCornerShape(CardRadius),
        containerColor = Surface3,
        contentColor = TextHi,
    )
}
