package co.bridador.streams.platform

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * The camera QR scanner, through zxing-android-embedded's ScanContract activity-result contract,
 * with [hint] as its on-screen prompt. The scanned text reaches [onScanned]; a cancelled scan
 * reports null. Returns the action that opens the scanner.
 */
@Composable
fun rememberQrScanner(hint: String, onScanned: (String?) -> Unit): () -> Unit {
  val callback = rememberUpdatedState(onScanned)
  val launcher = rememberLauncherForActivityResult(ScanContract()) { result ->
    callback.value(result.contents)
  }
  return remember(launcher, hint) {
    {
      launcher.launch(
        ScanOptions()
          .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
          .setPrompt(hint)
          .setBeepEnabled(false)
          .setOrientationLocked(false),
      )
    }
  }
}
