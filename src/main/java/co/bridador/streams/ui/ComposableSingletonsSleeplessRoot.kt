package co.bridador.streams.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import co.bridador.streams.ui.theme.cardRadius
import co.bridador.streams.ui.theme.surface3
import co.bridador.streams.ui.theme.textHi

// Snackbar shown by the root scaffold's snackbar host.
internal val snackbarLambda: @Composable (SnackbarData) -> Unit = { data ->
    Snackbar(
        snackbarData = data,
        shape = RoundedCornerShape(cardRadius),
        containerColor = surface3,
        contentColor = textHi,
    )
}
