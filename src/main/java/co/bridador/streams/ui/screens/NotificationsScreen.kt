/*
 * Shows the alerts screen: a card whose state comes from sign-in, the stored alerts switch and the
 * OS permission, and above an inbox list loaded from the repository. The local load function fills
 * the remembered items and error state, and the inbox branch reads both to choose between error,
 * loading, empty and list rows. Taps on rows go through open, which asks AlertPolicy for a target
 * and then navigates in-app, resolves a channel loc through the repository, or opens an absolute
 * link outside the app. The card is stateless and gets its state and callbacks from
 * NotificationsScreen.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.NotificationItem
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.notify.AlertPolicy
import co.bridador.streams.notify.AlertTarget
import co.bridador.streams.platform.LocalPlatform
import co.bridador.streams.platform.rememberAlertPermission
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.*

import kotlinx.coroutines.launch

/**
 * Alerts & inbox.
 *
 *  - The **alerts card** shows the alerts switch, or the permission / sign-in
 *    call to action, depending on the account and OS permission state.
 *  - The **inbox** below lists the account's notifications and opens the
 *    target of each one (`link`) when tapped.
 */
@Composable
fun NotificationsScreen(repo: SleeplessRepository, nav: NavHostController) {
    // A null value means no load has succeeded yet, while an empty list means the load succeeded
    // with nothing in it. The inbox branch below depends on this difference.
    var items by remember { mutableStateOf<List<NotificationItem>?>(null) }
    // Holds the message from the latest failed load. The next successful load clears it.
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val platform = LocalPlatform.current
    val uriHandler = LocalUriHandler.current
    // The initial "…" is non-blank, so signedIn is true until the flow emits. The card therefore
    // starts in an alert state rather than the sign-in prompt.
    val token by repo.tokenFlow.collectAsState(initial = "…")
    val enabled by repo.alertsEnabled.collectAsState(initial = true)
    val permission = rememberAlertPermission()

    // A success replaces the whole list and clears the error. A failure only sets the error and
    // keeps the previous list, so a failed refresh leaves the old rows visible.
    fun load() {
        loading = true
        scope.launch {
            runCatching { repo.notifications() }
                .onSuccess { items = it; error = null }
                .onFailure { error = ApiErrors.message(it, "Couldn't load notifications.") }
            loading = false
        }
    }
    // The Unit key makes this run once when the screen enters composition. Later loads come only
    // from the refresh button or the Try again action.
    LaunchedEffect(Unit) { load() }

    /**
     * Route a notification tap. Targets in the native graph open in-app; a
     * channel loc is resolved against the account's channels; inbox links are
     * made absolute and opened externally.
     */
    fun open(n: NotificationItem) {
        // The Video, ChannelId and Post targets navigate at once. Only ChannelLoc and Inbox need a
        // coroutine, because they call suspending repository methods first.
        when (val target = AlertPolicy.target(n.link)) {
            is AlertTarget.Video ->
                nav.navigate(Dest.watchVideo(target.id))
            is AlertTarget.ChannelId ->
                nav.navigate(Dest.channel(target.id))
            is AlertTarget.Post ->
                nav.navigate(Dest.post(target.id))
            is AlertTarget.ChannelLoc -> scope.launch {
                // Resolve the loc against the account's channels; a match
                // opens live-if-live. No match does nothing.
                val match = runCatching { repo.channels().firstOrNull { it.loc == target.loc } }.getOrNull()
                if (match != null) {
                    // A channel that is live opens the live player; otherwise the channel page
                    // opens.
                    nav.navigate(if (match.isLive) Dest.watchLive(match.id) else Dest.channel(match.id))
                }
            }
            AlertTarget.Inbox -> {
                // This return exits open itself, so an Inbox target with a null link does nothing.
                val link = n.link ?: return
                // If absolute returns null, nothing opens. A failure from openUri is caught and
                // dropped rather than thrown.
                scope.launch { repo.absolute(link)?.let { runCatching { uriHandler.openUri(it) } } }
            }
        }
    }

    val signedIn = !token.isNullOrBlank()
    // The first true branch wins. For example, signed in, enabled, systemOk false and canPrompt
    // false gives BLOCKED. A signed-out user always sees SIGNED_OUT, whatever the switch or
    // permission state.
    val ui = when {
        !signedIn -> AlertsUi.SIGNED_OUT
        !enabled -> AlertsUi.OFF
        permission.systemOk -> AlertsUi.ON
        permission.canPrompt -> AlertsUi.NEEDS_PERMISSION
        else -> AlertsUi.BLOCKED
    }

    Column(Modifier.fillMaxSize().background(ink), Arrangement.Top, Alignment.Start) {
        SleeplessTopBar("ALERTS") {
            // Refresh only reruns load for the inbox; it does not call platform.pollAlerts.
            IconButton(onClick = { load() }) { AppIcon("refresh", tint = textSec, size = 22.dp) }
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            // ── Phone-alerts card ──────────────────────────────────────────
            item {
                // onToggle runs setAlertsEnabled to completion before the poll, and it polls only
                // when switching on. onSignIn uses popUpTo(0) inclusive, which clears the back
                // stack so that Back does not return here.
                AlertsCard(
                    ui = ui,
                    osName = platform.osName ?: "Your device",
                    cadence = platform.alertCadence.orEmpty(),
                    onToggle = { on ->
                        scope.launch {
                            repo.setAlertsEnabled(on)
                            // Turning ON also triggers an immediate poll.
                            if (on) platform.pollAlerts()
                        }
                    },
                    onAllow = permission.request,
                    onOpenSettings = permission.openSettings,
                    onSignIn = { nav.navigate("login") { popUpTo(0) { inclusive = true } } },
                )
            }
            // ── Inbox ──────────────────────────────────────────────────────
            item {
                Kicker("INBOX", Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp), textSec)
            }
            // Copying items into a local val lets the when branches smart-cast list, which a
            // delegated var property does not allow.
            val list = items
            when {
                // The error panel appears only while nothing has loaded. Once a list exists, later
                // errors are not shown in the inbox.
                error != null && list == null -> item {
                    StateMessage(
                        "Couldn't load notifications",
                        error,
                        actionLabel = "Try again",
                        onAction = { load() },
                    )
                }
                // A null list with no error means the first load is still running.
                list == null -> item {
                    StateMessage("Loading…", null)
                }
                list.isEmpty() -> item {
                    StateMessage(
                        "All caught up",
                        "Alerts follow your account's subscriptions.",
                    )
                }
                else -> items(list, key = { it.id }) { n ->
                    NotificationRow(n) {
                        // Routing depends only on the item's link, as resolved by open.
                        open(n)
                    }
                }
            }
        }
    }
}

/** The renderings of the alerts card. */
private enum class AlertsUi { ON, OFF, NEEDS_PERMISSION, BLOCKED, SIGNED_OUT }

/**
 * Draws one of the five AlertsUi states. Only ON and OFF show the switch; the other three show a
 * headline with a single action button.
 */
@Composable
private fun AlertsCard(
    ui: AlertsUi,
    osName: String,
    cadence: String,
    onToggle: (Boolean) -> Unit,
    onAllow: () -> Unit,
    onOpenSettings: () -> Unit,
    onSignIn: () -> Unit,
) {
    // The first padding is the margin outside brandCard and the second is the content inset inside
    // it, so the modifier order decides which is which.
    Column(Modifier.fillMaxWidth().padding(16.dp).brandCard().padding(16.dp)) {
        when (ui) {
            AlertsUi.ON, AlertsUi.OFF -> {
                val on = ui == AlertsUi.ON
                // Both the row click (with !on) and the Switch's onCheckedChange call onToggle, so
                // tapping the text or the switch flips the setting the same way.
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable { onToggle(!on) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (on) Icons.Filled.NotificationsActive else Icons.Filled.NotificationsOff,
                        contentDescription = null,
                        tint = if (on) redBright else textMut,
                    )
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (on) "Phone alerts are on" else "Phone alerts are off",
                            color = textHi,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            if (on) "You'll get alerts when channels you follow go live or post."
                            else "Turn on to get alerts when channels you follow go live or post.",
                            color = textSec,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Switch(
                        checked = on,
                        onCheckedChange = onToggle,
                        colors = SwitchDefaults.colors(
                            // Brand red track for the ON state.
                            checkedThumbColor = Color.White,
                            checkedTrackColor = sleeplessRed,
                            uncheckedThumbColor = textMut,
                            uncheckedTrackColor = surface3,
                            uncheckedBorderColor = lineStrong,
                        ),
                    )
                }
                // The platform's cadence text appears only in the ON state.
                if (on) {
                    // Polling cadence hint from the platform.
                    Spacer(Modifier.height(10.dp))
                    Kicker(cadence, color = textMut, letterSpacing = 2)
                }
            }
            AlertsUi.NEEDS_PERMISSION -> {
                // The permission.request callback behind onAllow is the only action offered in
                // this state.
                AlertsHeadline(
                    Icons.Filled.Notifications,
                    title = "Get go-live alerts",
                    body = "Allow notifications and you'll hear when channels you follow go live or post.",
                )
                Spacer(Modifier.height(14.dp))
                PrimaryButton("Allow notifications", onAllow, Modifier.fillMaxWidth())
            }
            AlertsUi.BLOCKED -> {
                // Blocked: send the user to the system settings page.
                AlertsHeadline(
                    Icons.Filled.NotificationsOff,
                    title = "Notifications are blocked",
                    body = "$osName is blocking alerts from this app. Turn them on in system settings and come back.",
                )
                Spacer(Modifier.height(14.dp))
                // Opens the system settings through permission.openSettings. The app cannot prompt
                // again from here.
                PrimaryButton("Open system settings", onOpenSettings, Modifier.fillMaxWidth())
            }
            AlertsUi.SIGNED_OUT -> {
                AlertsHeadline(
                    Icons.AutoMirrored.Filled.Login,
                    title = "Sign in to get alerts",
                    body = "Alerts follow your account's subscriptions.",
                )
                Spacer(Modifier.height(14.dp))
                // Calls onSignIn, which in NotificationsScreen replaces the back stack with the
                // login route.
                PrimaryButton("Sign in", onSignIn, Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Shared by the three non-switch states. The icon is always tinted redBright and is nudged down
 * 2dp to line up with the title text.
 */
@Composable
private fun AlertsHeadline(icon: ImageVector, title: String, body: String) {
    Row(verticalAlignment = Alignment.Top) {
        Icon(icon, contentDescription = null, modifier = Modifier.padding(top = 2.dp), tint = redBright)
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, color = textHi, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(2.dp))
            Text(body, color = textSec, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** One of the app's icons by name, at [size] and tinted [tint]; "refresh" is the one this screen uses. */
@Composable
private fun AppIcon(name: String, tint: Color, size: Dp) {
    val icon = when (name) {
        "refresh" -> Icons.Filled.Refresh
        else -> return
    }
    Icon(icon, contentDescription = name, modifier = Modifier.size(size), tint = tint)
}

/** One inbox row — read state encoded by a small dot and the text colours. */
@Composable
private fun NotificationRow(n: NotificationItem, onClick: () -> Unit) {
    // The whole row, padding included, is the click target, with a minimum height of 64dp.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 8dp dot is lineStrong when the item has been read and lampRed when it is unread.
        Box(
            Modifier.padding(top = 7.dp).size(8.dp)
                .background(if (n.read) lineStrong else lampRed, CircleShape)
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // The kicker title comes from AlertPolicy.title applied to the message, not from a
            // separate field. Amber marks unread items.
            Kicker(
                AlertPolicy.title(n.message),
                color = if (n.read) textMut else amber,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                n.message,
                color = if (n.read) textSec else textHi,
                style = MaterialTheme.typography.bodyMedium,
            )
            // When shortDate returns null, neither the spacer nor the timestamp is drawn.
            shortDate(n.timestamp)?.let { ts ->
                Spacer(Modifier.height(4.dp))
                Kicker(ts, color = textMut)
            }
        }
    }
    // The 38dp inset is 16dp row padding plus the 8dp dot plus the 14dp spacer, so the divider
    // starts under the text column.
    HorizontalDivider(Modifier.padding(start = 38.dp), color = line)
}
