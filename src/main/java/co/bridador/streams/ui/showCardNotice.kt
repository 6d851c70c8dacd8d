package co.bridador.streams.ui

import androidx.compose.material3.SnackbarHostState

// One notice at a time: dismiss the current one before showing the next.
internal suspend fun showCardNotice(cardNotice: SnackbarHostState, msg: String) {
    // Without this dismiss, showSnackbar would wait behind the current notice.
    cardNotice.currentSnackbarData?.dismiss()
    cardNotice.showSnackbar(msg)
}
