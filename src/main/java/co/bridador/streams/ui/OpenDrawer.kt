package co.bridador.streams.ui

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer finishes opening, so call it from a coroutine.
 */
suspend fun openDrawer(drawer: DrawerState) = drawer.open()
