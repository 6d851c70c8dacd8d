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
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import co.bridador.streams.data.ReportTarget
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.notify.AlertPolicy
import co.bridador.streams.notify.AlertTaps
import co.bridador.streams.notify.AlertTarget
import co.bridador.streams.platform.LocalPlatform
import co.bridador.streams.platform.PlatformServices
import co.bridador.streams.platform.PlayerSystemEffects
import co.bridador.streams.platform.SystemBackHandler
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
import co.bridador.streams.ui.theme.SleeplessTheme
import co.bridador.streams.ui.theme.ink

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
        val hideOnScroll = remember {
            object : NestedScrollConnection {
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    // Every branch returns `Offset.Zero`, so this connection never consumes
                    // scroll. It only watches the direction: a negative y hides the bar and a
                    // positive y shows it. A zero y leaves the bar as it is.
                    if (shortsShowing.value) return Offset.Zero
                    if (available.y < 0f) barVisible.value = false
                    else if (available.y > 0f) barVisible.value = true
                    return Offset.Zero
                }
            }
        }
        val entry by nav.currentBackStackEntryAsState()
        val route = entry?.destination?.route

        // Each new route shows the bar again and records whether it is a Shorts route.
        LaunchedEffect(route) {
            // Each route change first records whether the new route is a Shorts route, then forces
            // the bar back to visible.
            shortsShowing.value = Dest.isShorts(entry?.destination?.route)
            barVisible.value = true
        }

        // The profile is refreshed each time the session turns live, including after a sign-in
        // that follows a sign-out.
        LaunchedEffect(loggedIn) {
            if (loggedIn) repo.refreshProfile()
        }
        // A pending alert tap is routed once the session is live.
        val alert by AlertTaps.pending.collectAsState()
        LaunchedEffect(alert, loggedIn) {
            // The link stays pending while signed out, and this effect runs again when `loggedIn`
            // turns true. It is taken only after routing, so a tap made before sign-in still lands
            // once the session starts.
            val link = alert ?: return@LaunchedEffect
            if (loggedIn) {
                routeAlert(nav, repo, link.second)
                AlertTaps.takeAlertLink()
            }
        }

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

        // Opens the Watch screen for whatever is playing.
        fun expand() {
            // This reads `host.nowPlaying` at call time rather than the `np` captured when this
            // composition ran.
            val item = host.nowPlaying ?: return
            // `launchSingleTop` keeps a repeat expand from stacking a second Watch entry.
            nav.navigate(item.route) { launchSingleTop = true }
        }

        // Leaving the Watch screen ends fullscreen.
        LaunchedEffect(watchVisible) {
            if (!watchVisible && host.fullscreen) host.setFullscreen(false, true)
        }

        val windowInfo = LocalWindowInfo.current
        val density = LocalDensity.current
        val win = windowInfo.containerSize
        val landscape = win.width > win.height
        // Below this, the window is a PHONE (its smallest side under 600dp); above it, a tablet.
        val phone = with(density) { minOf(win.width, win.height).toDp() } < 600.dp
        // On phones the Watch screen follows the window: landscape enters fullscreen, portrait leaves it.
        LaunchedEffect(landscape, watchVisible) {
            if (!watchVisible) return@LaunchedEffect
            if (!phone) return@LaunchedEffect
            // Before the first layout the size can be zero, and 0 > 0 would read as portrait and
            // turn fullscreen off. So nothing changes until a real size is known.
            if (win.width == 0 || win.height == 0) return@LaunchedEffect
            // Fullscreen is set only when it differs from the orientation, so a repeat run with
            // the same state makes no call.
            if (host.fullscreen != landscape) host.setFullscreen(landscape, false)
        }

        // Tracks the previous sign-in state so a sign-out can be told apart from a signed-out start.
        val wasLoggedIn = remember { mutableStateOf(false) }
        LaunchedEffect(loggedIn) {
            // `wasLoggedIn` starts false, so a session that begins signed out never stops the
            // player. The check runs before the update, so only a true-to-false change counts as a
            // sign-out.
            if (wasLoggedIn.value && !loggedIn) {
                host.stop()
                platform.onSignedOut()
            }
            wasLoggedIn.value = loggedIn
        }

        // Register this device for push once signed in, without prompting.
        LaunchedEffect(loggedIn) {
            if (loggedIn) {
                val p = platform.push
                // Registration happens only if notification access is already granted. This path
                // never asks for it.
                if (p.hasNotificationAccess()) p.autoRegister(repo)
            }
        }

        // Re-evaluate auto-PiP whenever the setting changes.
        val pipOnLeave by repo.pipOnLeave.collectAsState(initial = true)
        // The setting starts as true until the stored value arrives.
        LaunchedEffect(pipOnLeave) { host.setAutoPip(pipOnLeave) }

        PlayerSystemEffects(host, watchVisible)

        // Data-saver → cap auto-quality.
        val dataSaver by repo.dataSaver.collectAsState(initial = false)
        // Data-saver starts as false, so the quality cap applies only once the stored value says
        // so.
        LaunchedEffect(dataSaver) { host.setDataSaverCap(dataSaver) }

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
            CardMenuHost(nav, onReport = { cardReport.value = it }, message = {
                noticeScope.launch { cardNotice.showSnackbar(it) }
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
            if (drawerAllowed) remember<() -> Unit>(scope, drawer) { { scope.launch { drawer.open() } } } else null

        fun closeDrawer() {
            scope.launch { drawer.close() }
        }

        // Collapse the drawer once it's no longer allowed.
        LaunchedEffect(drawerAllowed) {
            // This closes a drawer left open when it becomes disallowed, such as on entering
            // fullscreen or PiP, signing out, or reaching the login route.
            if (!drawerAllowed && drawer.isOpen) drawer.close()
        }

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
                SideDrawerContent(repo, nav, loggedIn && (drawer.isOpen || drawer.isAnimationRunning), ::closeDrawer)
            },
            drawerState = drawer,
            gesturesEnabled = drawerAllowed && (!onWatch || drawer.isOpen),
            scrimColor = Color(0x99000002),
        ) {
            // Children stack in order. The shell comes first, then the player layer, the edge tab
            // and the snackbar, each drawn over the ones before it.
            Box(Modifier.fillMaxSize().background(ink)) {
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                containerColor = ink,
                bottomBar = {
                    // No bottom bar when signed out, in fullscreen or in PiP.
                    if (loggedIn && !fullscreenNow && !host.inPip) {
                                // The column takes the navigation-bar inset itself, so the mini
                                // bar and the nav bar sit above the system bar.
                                Column(verticalArrangement = Arrangement.Top,
                                    modifier = Modifier.fillMaxWidth().background(ink).navigationBarsPadding()) {
                                    // Mini bar above the nav bar.
                                    AnimatedVisibility(visible = miniVisible,
                                        enter = slideInVertically(tween(220)) { it } + fadeIn(tween(220)), exit = fadeOut(tween(150))) {
                                        MiniPlayerBar(host, ::expand)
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
                SystemBackHandler(drawer.isOpen) { closeDrawer() }
            }
            // The player layer, over the shell.
            PlayerLayer(host, watchVisible, miniVisible, { nav.popBackStack() }, ::expand, { lang ->
                scope.launch { repo.setCaptionLanguage(lang) }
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
                snackbar = { Snackbar(it) },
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
