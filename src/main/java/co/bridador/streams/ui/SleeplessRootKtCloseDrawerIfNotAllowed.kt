package co.bridador.streams.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue

internal suspend fun closeDrawerIfNotAllowed(drawerAllowed: Boolean, drawer: DrawerState) {
    // Leaves an allowed or already closed drawer alone; otherwise snaps shut without animation.
    if (!drawerAllowed && drawer.isOpen) {
        drawer.snapTo(DrawerValue.Closed)
    }
}
