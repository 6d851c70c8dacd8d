/*
 * Draws a six-tab bottom navigation row that follows a NavHostController's back stack. The bar
 * reads the current route as observable state and selects the tab whose route string is exactly
 * equal to it. It sends taps through navigate, using popUpTo("home") and launchSingleTop. Each
 * TabItem animates its icon tint, its label color and a top indicator strip from its selected
 * flag, so a route change fades the old tab out and the new one in. The tabs come from a fixed
 * private list of routes, labels and filled/outlined icon pairs.
 */
package co.bridador.streams.ui.nav

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Subscriptions
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Subscriptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState

import co.bridador.streams.ui.theme.LineStrong
import co.bridador.streams.ui.theme.Ink
import co.bridador.streams.ui.theme.MonoLabel
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.SleeplessRed
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.topHairline

/**
 * Bottom bar — hairline top edge, selected tab floats between a
 * top red “filament” and the label. Icons are the official Material set.
 */
@Composable
fun SleeplessBottomBar(nav: NavHostController) {

    // Collecting the entry as State recomposes the bar on every navigation. A null entry leaves
    // current null, so no tab is selected.
    val entry by nav.currentBackStackEntryAsState()
    val current = entry?.destination?.route

    Row(
        Modifier
            .fillMaxWidth()
            .background(Ink)
            .topHairline(LineStrong)
            .navigationBarsPadding(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // List order sets left-to-right order. Because every tab gets weight(1f), each takes one
        // sixth of the width.
        tabs.forEach { tab ->
            val selected = current == tab.route
            TabItem(
                tab = tab,
                selected = selected,
                modifier = Modifier.weight(1f),
                onClick = {
                    if (!selected) {
                        // Tapping the tab that is already selected does nothing. Otherwise
                        // popUpTo("home") clears everything above home without removing home. Back
                        // from any tab then returns to home, and the stack never grows past home
                        // plus one tab. launchSingleTop avoids stacking a duplicate destination.
                        nav.navigate(tab.route) {
                            popUpTo("home")
                            launchSingleTop = true
                        }
                    }
                }
            )
        }
    }
}

@Composable
private fun TabItem(
    tab: Tab,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // The colors take 200 ms and the indicator takes 220 ms, all started by the same selected
    // flag.
    val tint by animateColorAsState(
        if (selected) RedBright else TextMut, tween(200), label = "tint"
    )
    val label by animateColorAsState(
        if (selected) TextHi else TextMut, tween(200), label = "label"
    )
    // bar sets both the width and the alpha of the indicator strip. At bar = 1 the strip fills
    // 0.0001 + 0.72 = 0.7201 of the tab width and is fully opaque. At bar = 0 the fraction drops
    // to 0.0001 and the alpha is 0.
    val bar by animateFloatAsState(
        if (selected) 1f else 0f, tween(220), label = "bar"
    )

    // The fixed content comes to 2 + 8 + 24 + 4 + 8 = 46 dp plus one text line, and the column is
    // never shorter than 60 dp.
    Column(
        modifier = modifier
            .heightIn(min = 60.dp)
            .semantics {
                // Together with Role.Tab, this lets accessibility services report which tab is
                // active. The icon has no content description, so the label text names the tab.
                this.selected = selected
            }
            .clickable(role = Role.Tab, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Top filament indicator
        Box(
            Modifier
                .fillMaxWidth(0.0001f + (0.72f * bar))
                .height(2.dp)
                .background(SleeplessRed.copy(alpha = bar))
        )
        Spacer(Modifier.height(8.dp))
        // Selected tabs use the on icon and the others use the off icon.
        Icon(
            imageVector = if (selected) tab.on else tab.off,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = tint
        )
        Spacer(Modifier.height(4.dp))
        // Kotlin's uppercase() is locale-invariant, so the labels read the same on every device
        // locale.
        Text(
            text = tab.label.uppercase(),
            color = label,
            maxLines = 1,
            style = MonoLabel.copy(fontSize = 11.sp, letterSpacing = 0.12.em)
        )
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * These route strings must equal the NavHost destination routes for selection to work, and "home"
 * must exist for popUpTo.
 */
private val tabs = listOf(
    Tab("home", "Home", Icons.Filled.Home, Icons.Outlined.Home),
    Tab("shorts", "Shorts", Icons.Filled.Bolt, Icons.Outlined.Bolt),
    Tab("subscriptions", "Subs", Icons.Filled.Subscriptions, Icons.Outlined.Subscriptions),
    Tab("upload", "Upload", Icons.Filled.AddCircle, Icons.Outlined.AddCircleOutline),
    Tab("notifications", "Alerts", Icons.Filled.Notifications, Icons.Outlined.Notifications),
    Tab("library", "You", Icons.Filled.AccountCircle, Icons.Outlined.AccountCircle)
)

private data class Tab(
    val route: String,
    val label: String,
    val on: ImageVector,
    val off: ImageVector,
)
