package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.model.CommunityInfo
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.cardRadius
import co.bridador.streams.ui.theme.surface1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun rememberTermsGate(repo: SleeplessRepository): TermsGate {
    val scope = rememberCoroutineScope()
    // Rebuilt only when repo changes. The scope lives as long as this composition.
    val gate = remember(repo) { TermsGate(repo, scope) }
    // While an action is pending, show the terms dialog; accepting clears it and runs the action.
    gate.pending?.let { action ->
        TermsDialog(
            repo = repo,
            onAccepted = remember(gate, action) { { gate.pending = null; action() } },
            onDismiss = remember(gate) { { gate.pending = null } },
        )
    }
    return gate
}

/**
 * Dialog that lists the community terms and asks the user to agree to them before
 * [onAccepted] runs.
 */
@Composable
fun TermsDialog(repo: SleeplessRepository, onAccepted: () -> Unit, onDismiss: () -> Unit) {
    var community by remember { mutableStateOf<CommunityInfo?>(null) }
    // Starts unchecked each time the dialog is shown, so Agree stays disabled until the box is
    // ticked.
    var agreed by remember { mutableStateOf(false) }
    // While true, this blocks outside dismissal, Cancel, the checkbox and Agree, so the dialog
    // cannot close mid-request.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    // Loads once per time the dialog enters composition. Until it returns, the text uses the
    // fallback host and no terms are listed.
    LaunchedEffect(Unit) { community = repo.community() }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            Button(enabled = agreed && !busy, onClick = {
                busy = true
                error = null
                scope.launch {
                    // Re-fetches the community instead of using the loaded state, so Agree works
                    // even before the initial load finishes. On success, busy stays true so every
                    // control stays disabled until the caller removes the dialog.
                    repo.community().acceptTerms()
                        .onSuccess { onAccepted() }
                        .onFailure {
                            // A failure with a null message clears the error text, so nothing is
                            // shown; busy resets so the user can retry.
                            error = it.message
                            busy = false
                        }
                }
            }) { Text("Agree") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text("Cancel") } },
        icon = { Icon(Icons.Rounded.Shield, null) },
        title = { Text("Community terms") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Streams posts and replies through ${community?.host ?: "community.example"} " +
                        "under its community moderation. By continuing, you agree to its terms:",
                    style = MaterialTheme.typography.bodyMedium,
                )
                community?.terms?.forEach { term ->
                    Text("• ${term.content}", style = MaterialTheme.typography.bodySmall)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = agreed, onCheckedChange = { agreed = it }, enabled = !busy)
                    Spacer(Modifier.width(4.dp))
                    Text("I have read and agree to these terms", style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = {
                    termsDialogOpen(scope, repo, uriHandler, CommunityInfo::rules)
                }) { Text("View the rules") }
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        shape = RoundedCornerShape(cardRadius),
        containerColor = surface1,
    )
}

/** Resolves the community link chosen by [pick] and opens it, ignoring failures to open it. */
private fun termsDialogOpen(scope: CoroutineScope, repo: SleeplessRepository, uri: UriHandler, pick: (CommunityInfo) -> String?) {
    scope.launch {
        // A null link opens nothing and shows no message.
        val url = repo.communityUrl(pick) ?: return@launch
        // Any exception from openUri is dropped, so a missing handler does not crash the dialog.
        runCatching { uri.openUri(url) }
    }
}
