/*
 * Binds the app's routes to their screens inside one NavHost. Each screen gets the shared
 * repository and the controller, and path arguments are read from the back-stack entry through the
 * helpers at the bottom. Integer arguments are declared typed and read back with 0 when absent;
 * string arguments are declared nullable and read back as null. The only navigation this file
 * performs itself is the move from login to home; every other move comes from the screens through
 * the controller.
 */
package co.bridador.streams.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.screens.AnalyticsScreen
import co.bridador.streams.ui.screens.BlockedUsersScreen
import co.bridador.streams.ui.screens.ChannelScreen
import co.bridador.streams.ui.screens.DownloadsScreen
import co.bridador.streams.ui.screens.HistoryScreen
import co.bridador.streams.ui.screens.HomeScreen
import co.bridador.streams.ui.screens.LibraryScreen
import co.bridador.streams.ui.screens.LoginScreen
import co.bridador.streams.ui.screens.NotificationsScreen
import co.bridador.streams.ui.screens.PlaylistScreen
import co.bridador.streams.ui.screens.PostScreen
import co.bridador.streams.ui.screens.SearchScreen
import co.bridador.streams.ui.screens.SettingsScreen
import co.bridador.streams.ui.screens.ShortsScreen
import co.bridador.streams.ui.screens.StreamerScreen
import co.bridador.streams.ui.screens.StudioScheduleScreen
import co.bridador.streams.ui.screens.StudioScreen
import co.bridador.streams.ui.screens.StudioVideoScreen
import co.bridador.streams.ui.screens.SubscriptionsScreen
import co.bridador.streams.ui.screens.TopicScreen
import co.bridador.streams.ui.screens.TrendingScreen
import co.bridador.streams.ui.screens.UpcomingScreen
import co.bridador.streams.ui.screens.UploadScreen
import co.bridador.streams.ui.screens.WatchListScreen
import co.bridador.streams.ui.screens.WatchScreen

/**
 * Every route of [Dest] bound to its screen. Signed out the graph starts at login, signed in at
 * home; a change of start destination gives a new graph, so signing in or out also resets the
 * back stack.
 */
@Composable
fun SleeplessNavHost(nav: NavHostController, repo: SleeplessRepository, loggedIn: Boolean, modifier: Modifier = Modifier) {
    NavHost(nav, startDestination = if (loggedIn) Dest.HOME else Dest.LOGIN, modifier = modifier) {
        composable(Dest.LOGIN) {
            // Home is pushed and login popped inclusively, so Back from home leaves the app
            // instead of returning to the login form. launchSingleTop keeps a second home off the
            // stack if home is already on top when the callback fires.
            LoginScreen(repo, onLoggedIn = {
                nav.navigate(Dest.HOME) { popUpTo(Dest.LOGIN) { inclusive = true }; launchSingleTop = true }
            })
        }
        // Bottom-bar tabs.
        composable(Dest.HOME) { HomeScreen(repo, nav) }
        // The tab opens with no starting short and no channel; the SHORTS_AT and CHANNEL_SHORTS
        // routes below fill those two slots.
        composable(Dest.SHORTS) { ShortsScreen(repo, nav, null, null) }
        composable(Dest.SUBSCRIPTIONS) { SubscriptionsScreen(repo, nav) }
        composable(Dest.UPLOAD) { UploadScreen(repo, nav) }
        composable(Dest.NOTIFICATIONS) { NotificationsScreen(repo, nav) }
        composable(Dest.LIBRARY) { LibraryScreen(repo, nav) }

        composable(Dest.SEARCH) { SearchScreen(repo, nav) }
        composable(Dest.TRENDING) { TrendingScreen(repo, nav) }
        composable(Dest.UPCOMING) { UpcomingScreen(repo, nav) }
        composable(Dest.HISTORY) { HistoryScreen(repo, nav) }
        composable(Dest.DOWNLOADS) { DownloadsScreen(repo, nav) }
        composable(Dest.SETTINGS) { SettingsScreen(repo, nav) }
        composable(Dest.BLOCKED) { BlockedUsersScreen(repo, nav) }
        composable(Dest.STUDIO) { StudioScreen(repo, nav) }

        // Shorts opened at a given short, or at a channel's shorts.
        composable(Dest.SHORTS_AT, listOf(stringArg("id"))) { ShortsScreen(repo, nav, it.stringArg("id"), null) }
        composable(Dest.CHANNEL_SHORTS, listOf(stringArg("channelId"), stringArg("id"))) {
            // ShortsScreen takes the short third and the channel fourth, the reverse of the order
            // in the route's argument list.
            ShortsScreen(repo, nav, it.stringArg("id"), it.stringArg("channelId"))
        }

        // Watch: a video, a channel's live stream, or a video inside a playlist.
        composable(Dest.WATCH_VIDEO, listOf(intArg("id"))) {
            // The three Watch routes share one screen: each fills the ids its route carries and
            // passes null for the rest, and that choice selects video, live or playlist playback.
            WatchScreen(repo, nav, videoId = it.intArg("id"), liveChannelId = null, playlistId = null)
        }
        composable(Dest.WATCH_LIVE, listOf(intArg("channelId"))) {
            WatchScreen(repo, nav, videoId = null, liveChannelId = it.intArg("channelId"), playlistId = null)
        }
        composable(Dest.WATCH_PLAYLIST, listOf(intArg("list"), intArg("id"))) {
            // The route's list argument becomes playlistId, and its id is the video inside that
            // playlist.
            WatchScreen(repo, nav, videoId = it.intArg("id"), liveChannelId = null, playlistId = it.intArg("list"))
        }

        // These routes read their id through intArg, so a missing value reaches the screen as 0,
        // not null.
        composable(Dest.WATCH_LIST, listOf(intArg("id"))) { WatchListScreen(repo, nav, it.intArg("id")) }
        composable(Dest.CHANNEL, listOf(intArg("id"))) { ChannelScreen(repo, nav, it.intArg("id")) }
        composable(Dest.STREAMER, listOf(intArg("id"))) { StreamerScreen(repo, nav, it.intArg("id")) }
        composable(Dest.PLAYLIST, listOf(intArg("id"))) { PlaylistScreen(repo, nav, it.intArg("id")) }
        composable(Dest.TOPIC, listOf(intArg("id"))) { TopicScreen(repo, nav, it.intArg("id")) }
        composable(Dest.POST, listOf(intArg("id"))) { PostScreen(repo, nav, it.intArg("id")) }
        composable(Dest.STUDIO_VIDEO, listOf(intArg("id"))) { StudioVideoScreen(repo, nav, it.intArg("id")) }
        composable(Dest.STUDIO_SCHEDULE, listOf(intArg("channelId"))) { StudioScheduleScreen(repo, nav, it.intArg("channelId")) }

        // Analytics for a channel or for one video.
        composable(Dest.ANALYTICS, listOf(stringArg("id"))) { AnalyticsScreen(repo, nav, it.stringArg("id"), null) }
        // This is the same screen as channel analytics, with the id moved to the video slot and
        // null passed for the channel.
        composable(Dest.ANALYTICS_VIDEO, listOf(stringArg("id"))) { AnalyticsScreen(repo, nav, null, it.stringArg("id")) }
    }
}

/**
 * The IntType makes Navigation parse the path segment as an Int, which the getInt reader below
 * depends on.
 */
private fun intArg(name: String): NamedNavArgument = navArgument(name) { type = NavType.IntType }

/**
 * Because the argument is nullable, the route may leave it out, and the reader below then returns
 * null.
 */
private fun stringArg(name: String): NamedNavArgument = navArgument(name) { type = NavType.StringType; nullable = true }

/**
 * This falls back to 0 when the entry has no arguments bundle, and Bundle.getInt also gives 0 for
 * a missing key, so a screen can't tell 0 from absent.
 */
private fun NavBackStackEntry.intArg(name: String): Int = arguments?.getInt(name) ?: 0

/**
 * This returns null when either the bundle or the key is missing.
 */
private fun NavBackStackEntry.stringArg(name: String): String? = arguments?.getString(name)
