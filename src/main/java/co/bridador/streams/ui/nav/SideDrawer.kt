/*
 * Builds the signed-in side drawer and the edge tab that opens it. SideDrawerContent holds the
 * directory, the last error and a reload counter in remembered state. A LaunchedEffect keyed on
 * the drawer's active flag and that counter fetches the directory from the repository, and the
 * list below renders either an error row, a spinner or the fetched topics and streamers. Every row
 * is a private DrawerEntry whose click runs go(), which closes the drawer and then navigates via
 * Dest routes. LocalOpenDrawer exposes an opener callback to screens, or null where no drawer may
 * open.
 */
package co.bridador.streams.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.TrendingUp
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Subscriptions
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.Directory
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.LocalPlatform
import co.bridador.streams.ui.theme.MonoLabel
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.Surface1
import co.bridador.streams.ui.theme.Surface2
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.TextSec

import kotlin.coroutines.cancellation.CancellationException

/** Opens the root's side drawer; null where the drawer is not allowed (signed out, login, fullscreen, PiP). */
val LocalOpenDrawer: ProvidableCompositionLocal<(() -> Unit)?> = staticCompositionLocalOf { null }

/**
 * Kept at top level so the same lambda instance is passed as the slot content on every
 * recomposition.
 */
private val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Close menu", tint = TextSec)
}

private val tryAgainText: @Composable RowScope.() -> Unit = {
    Text("Try again", color = RedBright)
}

/**
 * The signed-in menu: the sections the bottom bar has no room for, then the directory's topics and
 * streamers. The directory loads only while [active] (the drawer is open or opening); "Try again"
 * forces a fresh fetch. Every entry closes the drawer before it navigates.
 */
@Composable
fun SideDrawerContent(repo: SleeplessRepository, nav: NavHostController, active: Boolean, onClose: () -> Unit) {
    // Decides below whether the Downloads entry is added to the list at all.
    val downloadsOn = LocalPlatform.current.downloads.supported
    // directory stays null until a fetch succeeds; error keeps the last failure message; reload
    // counts "Try again" presses.
    var directory by remember { mutableStateOf<Directory?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    // The effect restarts whenever active or reload changes; when the drawer becomes inactive the
    // running fetch is cancelled and nothing new starts.
    LaunchedEffect(active, reload) {
        if (!active) return@LaunchedEffect
        try {
            // The first load (reload 0) may use a cached directory; after any "Try again" press
            // reload is above 0, so the fetch is forced.
            directory = repo.directory(force = reload > 0)
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // directory is left as it was, so a failed retry after an earlier success keeps
            // showing the old lists, because the error row appears only while directory is null.
            error = ApiErrors.message(e, "Couldn't load topics and streamers.")
        }
    }
    // Closes the drawer first, then navigates, for every entry in the list.
    fun go(route: String) {
        onClose()
        nav.navigate(route) {
            // Home is the bottom bar's popUpTo target, so going there clears what is above it.
            if (route == Dest.HOME) popUpTo(Dest.HOME)
            // Prevents stacking a second copy when the target is already the top destination.
            launchSingleTop = true
        }
    }

    ModalDrawerSheet(drawerContainerColor = Surface1, drawerContentColor = TextHi) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(start = 20.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("SLEEPLESS STREAMS", color = TextHi, style = MonoLabel.copy(fontSize = 13.sp, letterSpacing = 0.14.em))
            // Takes all spare width so the close button sits at the row's end.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onClose, content = closeIcon)
        }
        LazyColumn(Modifier.fillMaxWidth()) {
            item { DrawerEntry("Home", Icons.Outlined.Home) { go(Dest.HOME) } }
            item { DrawerEntry("Search", Icons.Outlined.Search) { go(Dest.SEARCH) } }
            item { DrawerEntry("Trending", Icons.AutoMirrored.Outlined.TrendingUp) { go(Dest.TRENDING) } }
            item { DrawerEntry("Upcoming", Icons.Outlined.Schedule) { go(Dest.UPCOMING) } }
            item { DrawerEntry("Subscriptions", Icons.Outlined.Subscriptions) { go(Dest.SUBSCRIPTIONS) } }
            item { DrawerEntry("History", Icons.Outlined.History) { go(Dest.HISTORY) } }
            // Skipped entirely on platforms without download support, so no empty row remains.
            if (downloadsOn) item { DrawerEntry("Downloads", Icons.Outlined.Download) { go(Dest.DOWNLOADS) } }
            item { DrawerEntry("Studio", Icons.Outlined.VideoLibrary) { go(Dest.STUDIO) } }
            item { DrawerEntry("Settings", Icons.Outlined.Settings) { go(Dest.SETTINGS) } }

            // Copied into locals so the null checks below smart-cast; the delegated state
            // properties cannot be smart-cast.
            val d = directory
            val failed = error
            // Branch order matters: an error with no data shows the message and retry; no data and
            // no error shows the spinner; any loaded directory shows its sections, even if a later
            // fetch failed.
            when {
                d == null && failed != null -> item {
                    Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(failed, color = TextMut, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // Incrementing the counter changes the effect key, which relaunches the
                        // fetch with force = true.
                        TextButton(onClick = { reload++ }, content = tryAgainText)
                    }
                }
                d == null -> item {
                    Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(22.dp), RedBright, strokeWidth = 2.dp)
                    }
                }
                else -> {
                    // An empty topic list shows neither the label nor any rows; the same holds for
                    // streamers below.
                    if (d.topics.isNotEmpty()) {
                        item { DrawerLabel("Topics") }
                        // Prefixing keys keeps them unique across both sections: topic 3 and
                        // streamer 3 become "t3" and "s3" instead of colliding.
                        items(d.topics, key = { "t${it.id}" }) { t -> DrawerEntry(t.name, null) { go(Dest.topic(t.id)) } }
                    }
                    if (d.streamers.isNotEmpty()) {
                        item { DrawerLabel("Streamers") }
                        items(d.streamers, key = { "s${it.id}" }) { s ->
                            DrawerEntry(s.name, null, live = s.isLive) { go(Dest.streamer(s.id)) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DrawerLabel(text: String) {
    // Renders a section heading in upper case, for example "Topics" becomes "TOPICS".
    Text(
        text.uppercase(),
        color = TextMut,
        style = MonoLabel.copy(fontSize = 11.sp, letterSpacing = 0.12.em),
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 6.dp),
    )
}

@Composable
private fun DrawerEntry(label: String, icon: ImageVector?, live: Boolean = false, onClick: () -> Unit) {
    // The whole padded row is the click target; a null icon drops both the icon and its spacer, so
    // the label starts at the left padding.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, tint = TextSec, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(16.dp))
        }
        // The weight lets the label take the remaining width and ellipsize, leaving room for the
        // live dot at the end.
        Text(label, color = TextHi, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // RoundedCornerShape(50) is 50 percent rounding, which turns the 8dp box into a circle.
        if (live) Box(Modifier.size(8.dp).background(RedBright, RoundedCornerShape(50)))
    }
}

/** The slim tab on the screen's left edge that opens the drawer. */
@Composable
fun DrawerEdgeTab(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Only the right-hand corners are rounded, so the tab reads as attached to the left edge.
    Box(
        modifier
            .size(width = 18.dp, height = 56.dp)
            .background(Surface2, RoundedCornerShape(topEnd = 10.dp, bottomEnd = 10.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.ChevronRight, "Open menu", tint = TextSec, modifier = Modifier.size(16.dp))
    }
}
