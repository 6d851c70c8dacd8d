package co.bridador.streams.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.notify.AlertTaps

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
