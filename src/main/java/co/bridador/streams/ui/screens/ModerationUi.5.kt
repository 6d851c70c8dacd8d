package co.bridador.streams.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.model.CommunityInfo
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.SleeplessRed
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.TextSec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The dialog can only be dismissed while no acceptance request is running.
private fun termsDialogDismissIfIdle(
	onDismiss: () -> Unit,
	busyState: MutableState<Boolean>,
) {
	if (!busyState.value) {
		onDismiss()
	}
}

/**
 * Body of the terms dialog: the scrollable guidelines text, the links to the
 * guidelines and terms, the agreement checkbox and the error line.
 */
@Composable
private fun TermsDialogText(
	scope: CoroutineScope,
	repo: SleeplessRepository,
	uri: UriHandler,
	infoState: MutableState<CommunityInfo?>,
	busyState: MutableState<Boolean>,
	agreedState: MutableState<Boolean>,
	errorState: MutableState<String?>,
) {
	// Scrolls so the long guidelines text cannot push the checkbox off small screens.
	Column(Modifier.verticalScroll(rememberScrollState())) {
		val info = infoState.value
		Text(
			"Before you post, agree to the Sleepless Streams Community Guidelines and Terms of Service.\n\nThere is zero tolerance for objectionable content or abusive users: no hate, harassment, sexual content, threats, self-harm promotion, illegal activity or spam. Content that breaks the rules is removed and the account that posted it can be disabled.\n\nYou can report anything with the \u22ee menu, and block anyone. Staff review reports within " +
				(info?.responseHours ?: 24) + " hours.",
			color = TextSec,
			style = MaterialTheme.typography.bodyMedium,
		)
		Spacer(Modifier.height(8.dp))
		// Each link passes a selector that picks its URL from the community info.
		TextButton(onClick = { termsDialogOpen(scope, repo, uri) { it.guidelinesUrl } }) {
			Text("Community Guidelines")
		}
		TextButton(onClick = { termsDialogOpen(scope, repo, uri) { it.termsUrl } }) {
			Text("Terms of Service")
		}
		// The whole row toggles the checkbox, except while a request is running.
		Row(
			Modifier
				.fillMaxWidth()
				.heightIn(min = 48.dp)
				.clickable(enabled = !busyState.value) { agreedState.value = !agreedState.value },
			verticalAlignment = Alignment.CenterVertically,
		) {
			// Disabled while busy, like the row, so the agreement cannot change mid-request.
			Checkbox(
				checked = agreedState.value,
				onCheckedChange = { agreedState.value = it },
				enabled = !busyState.value,
				colors = CheckboxDefaults.colors(
					checkedColor = SleeplessRed,
					uncheckedColor = TextMut,
					checkmarkColor = Color.White,
				),
			)
			Text(
				"I agree, and I understand there is zero tolerance for objectionable content.",
				color = TextHi,
				style = MaterialTheme.typography.bodyMedium,
			)
		}
		// Shown only while an error is set; each new attempt clears it.
		errorState.value?.let {
			Text(it, color = RedBright, style = MaterialTheme.typography.bodySmall)
		}
	}
}

/** Confirm button of the terms dialog; enabled only once the user has agreed. */
@Composable
private fun TermsDialogAcceptButton(
	scope: CoroutineScope,
	repo: SleeplessRepository,
	onAccepted: () -> Unit,
	busyState: MutableState<Boolean>,
	errorState: MutableState<String?>,
	agreedState: MutableState<Boolean>,
) {
	PrimaryButton(
		"Accept",
		{ termsDialogAccept(scope, busyState, errorState, repo, onAccepted) },
		enabled = agreedState.value,
		loading = busyState.value,
	)
}

// Records the acceptance in the background; the dialog shows a busy state meanwhile.
private fun termsDialogAccept(
	scope: CoroutineScope,
	busyState: MutableState<Boolean>,
	errorState: MutableState<String?>,
	repo: SleeplessRepository,
	onAccepted: () -> Unit,
) {
	// Set before launching, so the checkbox, row and dismiss are locked for the whole request.
	busyState.value = true
	// A failure message from the previous attempt is cleared before the retry.
	errorState.value = null
	scope.launch {
		try {
			repo.acceptTerms()
			// Runs only when acceptTerms returns without throwing; a failure leaves the dialog
			// open with the error shown.
			onAccepted()
		} catch (e: Exception) {
			// The exception's own message is preferred; the fixed text covers exceptions that
			// carry none.
			errorState.value = e.message ?: "Could not record your agreement. Try again."
		} finally {
			// Runs on success and failure alike, so the dialog always becomes dismissable and
			// retryable again.
			busyState.value = false
		}
	}
}
