package co.bridador.streams.platform

import androidx.compose.runtime.staticCompositionLocalOf

import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/**
 * This has no default value; reading it outside a provider throws.
 */
internal val LocalPlatform = staticCompositionLocalOf<PlatformServices> {
  error("PlatformServices not provided \u2014 wrap the UI in SleeplessRoot")
}

/** Best-effort removal of a file at [path]; any failure is ignored. */
fun deleteQuietly(path: String) {
  // With mustExist = false, a file that is already missing does not count as a failure.
  runCatching { SystemFileSystem.delete(Path(path), mustExist = false) }
}
