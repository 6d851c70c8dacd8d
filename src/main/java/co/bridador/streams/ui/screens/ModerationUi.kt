/*
 * Builds the moderation screens and dialogs: an overflow action menu, a report bottom sheet, a
 * community-terms dialog with its gate, a block confirmation dialog and the blocked-users screen.
 * Each public composable creates its own MutableState holders and a composition-scoped
 * CoroutineScope, then passes them to small private helpers. The helpers launch repository calls
 * and write the results back into those holders, and recomposition redraws from them. The report
 * sheet moves from Editing to Sending and then to Done or Unavailable, or back to Editing with an
 * error. The terms gate shows its dialog while an action is pending and runs that action only
 * after acceptTerms succeeds. The blocked list removes a row optimistically while a busy set keyed
 * by username marks the request as running.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.Moderation
import co.bridador.streams.data.ReportTarget
import co.bridador.streams.data.model.BlockedUser
import co.bridador.streams.data.model.CommunityInfo
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.ButtonRadius
import co.bridador.streams.ui.theme.CardRadius
import co.bridador.streams.ui.theme.Line
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.SleeplessRed
import co.bridador.streams.ui.theme.Surface1
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.TextSec
import co.bridador.streams.ui.theme.cardRadius
import co.bridador.streams.ui.theme.hairline
import co.bridador.streams.ui.theme.ink
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.surface1
import co.bridador.streams.ui.theme.surface2
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textSec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A 48dp IconButton with Material's MoreVert icon that toggles a
 * themed dropdown menu of [MenuAction]s.
 *
 * Colors are sourced from the app theme tokens so the menu visually matches
 * the rest of the UI (see `ui/theme/Color.kt`).
 *
 * @param actions Menu items. If empty, nothing is rendered.
 */
@Composable
fun OverflowMenu(
    actions: List<MenuAction>,
    modifier: Modifier = Modifier,
    tint: Color = textSec,
    contentDescription: String = "More options",
) {
    // With no actions the function returns before creating any state, so no button is drawn at
    // all.
    if (actions.isEmpty()) return
    // Menu visibility is local to this call site. The button opens the menu, and dismissal or any
    // item click closes it.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // A fixed 48dp size keeps the minimum touch target even though the icon itself is smaller.
        IconButton(onClick = { expanded = true }, modifier = Modifier.size(48.dp)) {
            Icon(
                imageVector = Icons.Filled.MoreVert,
                contentDescription = contentDescription,
                tint = tint,
            )
        }
        // The menu anchors to the enclosing Box. Its TopStart alignment places the menu from the
        // button's top-left corner.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            // Use the theme's surface2 instead of the M3 default container color.
            containerColor = surface2,
        ) {
            // Each item clears expanded before it runs its action, so the menu is already closing
            // when the action navigates or opens a dialog.
            actions.forEach { action ->
                DropdownMenuItem(
                    text = { Text(action.label, color = textHi) },
                    onClick = {
                        expanded = false
                        action.onClick()
                    },
                    leadingIcon = action.icon?.let { icon ->
                        {
                            // A leading icon slot is passed only when action.icon is non-null. The
                            // icon has no content description because the label text next to it
                            // carries the meaning.
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                tint = textSec,
                            )
                        }
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                )
            }
        }
    }
}

// --- Report -----------------------------------------------------------------

/** Report-a-post bottom sheet: reason code + optional note; a null response shows the unavailable state. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportSheet(repo: SleeplessRepository, target: ReportTarget, onDismiss: () -> Unit) {
    // Community info is not keyed on target, so it survives a change of target and is loaded only
    // once per entry into composition.
    val info = remember { mutableStateOf<CommunityInfo?>(null) }
    // Reason, note, ui state and error are keyed on target. Opening the sheet for a different
    // target resets the form to Editing with no reason and an empty note.
    val reason = remember(target) { mutableStateOf<String?>(null) }
    val note = remember(target) { mutableStateOf("") }
    val ui = remember(target) { mutableStateOf<ReportUi>(ReportUi.Editing) }
    val error = remember(target) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    // Skipping the partially expanded state opens the sheet at full height, so the buttons are
    // visible without dragging.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Until community() returns, info stays null and the content falls back to
    // Moderation.DEFAULT_REASONS and Moderation.RESPONSE_HOURS.
    LaunchedEffect(Unit) { info.value = repo.community() }

    // Dragging the sheet away or tapping the scrim calls onDismiss in every ui state, including
    // Sending. The scope is cancelled once the sheet leaves composition.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp),
        containerColor = surface1,
        contentColor = textHi,
        dragHandle = { BottomSheetDefaults.DragHandle(color = hairline) },
    ) {
        // The MutableState holders themselves are passed, not their values, so the helper lambdas
        // can write back to them and trigger recomposition.
        ReportSheetContent(target, onDismiss, scope, repo, uri, ui, info, note, reason, error)
    }
}

/**
 * Validates the chosen reason, switches the sheet to Sending, and sends the report in the
 * background. The outcome is written back into uiState and errorState.
 */
private fun reportSheetSend(
    scope: CoroutineScope,
    reasonState: MutableState<String?>,
    errorState: MutableState<String?>,
    uiState: MutableState<ReportUi>,
    repo: SleeplessRepository,
    target: ReportTarget,
    noteState: MutableState<String>,
) {
    // These delegated properties read and write straight through the passed MutableStates, so
    // assignments below update the sheet.
    val reason by reasonState
    var error by errorState
    var ui by uiState
    val note by noteState
        // With no reason chosen, this sets an error and returns before any network call. The Send
        // button is also disabled in that case.
        val code = reason ?: run { error = "Choose a reason."; return }
        // Sending disables the reason rows, the note field and Cancel, because each of those is
        // enabled only in Editing.
        ui = ReportUi.Sending; error = null
        scope.launch {
            // A null result from report means the server has no reporting, which shows
            // Unavailable. Any other result shows Done, with thanks text built from its duplicate
            // flag and responseHours. On failure the sheet returns to Editing and keeps the reason
            // and note, so the user can retry.
            runCatching { repo.report(target, code, note) }
                .onSuccess { ui = if (it == null) ReportUi.Unavailable else ReportUi.Done(Moderation.reportThanks(it.duplicate, it.responseHours)) }
                .onFailure { ui = ReportUi.Editing; error = ApiErrors.message(it, "Couldn't send the report.") }
        }
}

/** Opens the community's contact form (made absolute against the server), or only closes the sheet without one. */
private fun reportSheetContactAction(
    contact: String?,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    repo: SleeplessRepository,
    uri: UriHandler,
) {
    // With no contact form configured, the action only closes the sheet.
    if (contact == null) {
        onDismiss()
        return
    }
    // The URL is resolved in a coroutine. The sheet closes after the open attempt whether it
    // succeeded or not.
    scope.launch {
        // If the repository cannot resolve an absolute URL, the raw contactFormUrl string is
        // opened as given.
        val url = repo.communityUrl { it.contactFormUrl } ?: contact
        // Errors from openUri, such as no app being able to handle the link, are swallowed.
        runCatching { uri.openUri(url) }
        // The sheet closes after the open attempt in every case.
        onDismiss()
    }
}

// Content of the report bottom sheet: the heading, the reason list, the note
// field, any error text and the action buttons.
@Composable
private fun ColumnScope.ReportSheetContent(
    target: ReportTarget,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    repo: SleeplessRepository,
    uri: UriHandler,
    uiState: MutableState<ReportUi>,
    infoState: MutableState<CommunityInfo?>,
    noteState: MutableState<String>,
    reasonState: MutableState<String?>,
    errorState: MutableState<String?>,
) {
    // Navigation bar and IME padding keep the note field and buttons above the system bar and the
    // keyboard.
    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 7dp red square acts as a bullet in front of the heading.
            Box(Modifier.size(7.dp).background(SleeplessRed))
            Spacer(Modifier.width(10.dp))
            // The heading text is drawn with GlitchText in the titleLarge style.
            GlitchText("REPORT", style = MaterialTheme.typography.titleLarge)
        }
        // target.label names the kind of content being reported in the question.
        Text(
            "What's wrong with this ${target.label}?",
            style = MaterialTheme.typography.bodyMedium,
            color = TextSec,
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 8.dp),
        )
        // A hairline divider separates the heading from the state-specific body below.
        HorizontalDivider(color = Line)

        // Done and Unavailable replace the form with a message. Editing and Sending both fall to
        // the else branch and share the form, which is disabled while sending.
        when (val ui = uiState.value) {
            is ReportUi.Done -> StateMessage(
                title = "Report sent",
                body = ui.message,
                icon = Icons.Filled.Shield,
                actionLabel = "Done",
                onAction = onDismiss,
            )
            // Reached when report returned null, meaning the server has no reporting.
            ReportUi.Unavailable -> {
                // contact is null both before the community info loads and when the server has no
                // contact form. Either way the button reads "Close".
                val contact = infoState.value?.contactFormUrl
                StateMessage(
                    title = "Reporting is coming to this server soon",
                    body = "Until then, tell staff about it on the contact page and " +
                        "include a link.",
                    icon = Icons.Filled.Flag,
                    actionLabel = if (contact != null) "Open contact page" else "Close",
                    onAction = {
                        reportSheetContactAction(contact, scope, onDismiss, repo, uri)
                    },
                )
            }
            else -> {
                // Reasons supplied by the server replace the built-in defaults once community info
                // has loaded.
                val reasons = infoState.value?.reasons
                    ?: Moderation.DEFAULT_REASONS
                // A 520dp height cap with its own scroll keeps long reason lists from pushing the
                // buttons off screen.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 520.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Selection compares reason ids, so at most one row is checked at a time.
                    reasons.forEach { r ->
                        val selected = reasonState.value == r.id
                        // The whole row is one selectable with the RadioButton role, so a tap
                        // anywhere on the row picks the reason.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(
                                    selected = selected,
                                    enabled = ui == ReportUi.Editing,
                                    role = Role.RadioButton,
                                    // Picking a reason clears any prior send error.
                                    onClick = {
                                        reasonState.value = r.id
                                        errorState.value = null
                                    },
                                )
                                .padding(horizontal = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so that the row's selectable handles clicks and
                            // accessibility, and the radio is only drawn.
                            RadioButton(
                                selected = selected,
                                onClick = null,
                                colors = RadioButtonDefaults.colors(
                                    selectedColor = SleeplessRed,
                                    unselectedColor = TextMut,
                                ),
                            )
                            // A 10dp gap separates the radio button from the reason label.
                            Spacer(Modifier.width(10.dp))
                            // The reason label is the text shown for this reason id.
                            Text(
                                r.label,
                                style = MaterialTheme.typography.bodyLarge,
                                color = TextHi,
                            )
                        }
                    }

                    // Notes are capped at 1000 characters.
                    OutlinedTextField(
                        value = noteState.value,
                        onValueChange = { noteState.value = it.take(Moderation.MAX_NOTE) },
                        label = { Text("Add details (optional)") },
                        singleLine = false,
                        maxLines = 5,
                        minLines = 2,
                        enabled = ui == ReportUi.Editing,
                        shape = RoundedCornerShape(ButtonRadius),
                        colors = brandFieldColors(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                    )
                    // The promised review time uses the server's responseHours when it is known,
                    // and otherwise the built-in fallback.
                    Text(
                        "Reports are private. Staff review every report within " +
                            "${infoState.value?.responseHours ?: Moderation.RESPONSE_HOURS} hours.",
                        style = MaterialTheme.typography.bodySmall,
                        color = TextMut,
                        modifier = Modifier.padding(horizontal = 20.dp),
                    )

                    // Holds the validation or send error. It is cleared when a reason is picked or
                    // a new send starts.
                    val err = errorState.value
                    // The error line is drawn only while an error is set.
                    if (err != null) {
                        // The error text is shown in red between the note field and the buttons.
                        Text(
                            err,
                            style = MaterialTheme.typography.bodySmall,
                            color = RedBright,
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                        )
                    }

                    // Both buttons take weight 1f, so Cancel and Send split the row equally.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cancel works only in Editing. While sending, the sheet can still be
                        // swiped away, which cancels the request's coroutine along with the scope.
                        SecondaryButton(
                            text = "Cancel",
                            onClick = onDismiss,
                            modifier = Modifier.weight(1f),
                            enabled = ui == ReportUi.Editing,
                        )
                        // Disabled until a reason is picked.
                        PrimaryButton(
                            text = "Send report",
                            onClick = {
                                reportSheetSend(
                                    scope = scope,
                                    reasonState = reasonState,
                                    errorState = errorState,
                                    uiState = uiState,
                                    repo = repo,
                                    target = target,
                                    noteState = noteState,
                                )
                            },
                            modifier = Modifier.weight(1f),
                            enabled = reasonState.value != null,
                            loading = ui == ReportUi.Sending,
                            icon = Icons.Filled.Flag,
                        )
                    }
                }
            }
        }
    }
}

// --- Terms ------------------------------------------------------------------

@Composable
fun rememberTermsGate(repo: SleeplessRepository): TermsGate {
    // The scope belongs to the caller's composition, so a pending acceptance request is cancelled
    // if the caller leaves composition.
    val scope = rememberCoroutineScope()
    // The gate is recreated only when repo changes. The onAccepted and onDismiss lambdas below are
    // remembered per gate and action, so the dialog does not see new callbacks on every
    // recomposition.
    val gate = remember(repo) { TermsGate(repo, scope) }
    // While an action is pending, show the terms dialog; accepting clears it and runs the action.
    gate.pending?.let { action ->
        TermsDialog(
            repo = repo,
            onAccepted = remember(gate, action) { { gate.pending = null; action() } },
            onDismiss = remember(gate) { { gate.pending = null } },
        )
    }
    // The same gate instance is returned across recompositions for a given repo, and its pending
    // property drives whether the dialog is shown.
    return gate
}

/**
 * Dialog that lists the community terms and asks the user to agree to them before
 * [onAccepted] runs.
 */
@Composable
fun TermsDialog(repo: SleeplessRepository, onAccepted: () -> Unit, onDismiss: () -> Unit) {
    // None of these states is keyed, so they reset only when the dialog leaves composition. For
    // example, after Cancel the checkbox starts unchecked the next time the dialog opens.
    val community = remember { mutableStateOf<CommunityInfo?>(null) }
    val agreed = remember { mutableStateOf(false) }
    // busy is true while acceptTerms runs. It disables Cancel, the checkbox row and dismissal by
    // back press or outside tap.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    // Loads once per time the dialog enters composition. Until it returns, the text uses the
    // fallback response time.
    LaunchedEffect(Unit) { community.value = repo.community() }
    // Dismissal goes through termsDialogDismissIfIdle, while the Cancel button is disabled
    // directly while busy.
    AlertDialog(
        onDismissRequest = { termsDialogDismissIfIdle(onDismiss, busy) },
        confirmButton = { TermsDialogAcceptButton(scope, repo, onAccepted, busy, error, agreed) },
        dismissButton = { TextButton(enabled = !busy.value, onClick = onDismiss) { Text("Cancel") } },
        icon = { Icon(Icons.Rounded.Shield, null) },
        title = { Text("Community terms") },
        text = { TermsDialogText(scope, repo, uriHandler, community, busy, agreed, error) },
        shape = RoundedCornerShape(cardRadius),
        containerColor = surface1,
    )
}

/** Resolves the community link chosen by [pick] and opens it, ignoring failures to open it. */
private fun termsDialogOpen(scope: CoroutineScope, repo: SleeplessRepository, uri: UriHandler, pick: (CommunityInfo) -> String?) {
    // The link is resolved inside a coroutine in the dialog's scope.
    scope.launch {
        // When the chosen link is missing or cannot be resolved, the tap does nothing.
        val url = repo.communityUrl(pick) ?: return@launch
        // Failures to open the link, such as no app for it, are ignored.
        runCatching { uri.openUri(url) }
    }
}

// The dialog can only be dismissed while no acceptance request is running.
private fun termsDialogDismissIfIdle(
	onDismiss: () -> Unit,
	busyState: MutableState<Boolean>,
) {
	// Back presses and outside taps are ignored while busy, so the dialog cannot close while
	// acceptance is still being recorded.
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
	// The body scrolls, so the long terms text, links and checkbox fit on small screens.
	Column(Modifier.verticalScroll(rememberScrollState())) {
		// info is null until the community load finishes, which is why the response time below
		// falls back.
		val info = infoState.value
		// The hours figure is the server's responseHours when known, and otherwise
		// Moderation.RESPONSE_HOURS.
		Text(
			"Before you post, agree to the Sleepless Streams Community Guidelines and Terms of Service.\n\nThere is zero tolerance for objectionable content or abusive users: no hate, harassment, sexual content, threats, self-harm promotion, illegal activity or spam. Content that breaks the rules is removed and the account that posted it can be disabled.\n\nYou can report anything with the \u22ee menu, and block anyone. Staff review reports within " +
				(info?.responseHours ?: Moderation.RESPONSE_HOURS) + " hours.",
			color = TextSec,
			style = MaterialTheme.typography.bodyMedium,
		)
		// An 8dp gap separates the terms text from the link buttons.
		Spacer(Modifier.height(8.dp))
		// Each link passes a picker to termsDialogOpen that selects which community URL to
		// resolve.
		TextButton(onClick = { termsDialogOpen(scope, repo, uri) { it.guidelinesUrl } }) {
			Text("Community Guidelines")
		}
		// This link picks termsUrl instead of guidelinesUrl, and is otherwise the same.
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
			// The checkbox has its own handler as well as the row's click handler. Both write
			// agreedState, and both are disabled while busy.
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
			// The label sits inside the clickable row, so tapping the text also toggles the
			// agreement.
			Text(
				"I agree, and I understand there is zero tolerance for objectionable content.",
				color = TextHi,
				style = MaterialTheme.typography.bodyMedium,
			)
		}
		// The error from a failed acceptance is shown under the checkbox until the next attempt
		// clears it.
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
	// The button is enabled only after the box is ticked, and shows loading while acceptance is
	// being recorded.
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
	// Busy is set before the coroutine starts, so Cancel and dismissal lock at once, in the same
	// frame as the tap.
	busyState.value = true
	// Clearing the previous error means a retry never shows a stale message.
	errorState.value = null
	scope.launch {
		try {
			// Re-fetches the community instead of using the loaded state, so Agree works even
			// before the initial load finishes.
			repo.acceptTerms(repo.community().termsVersion)
			// onAccepted runs only after acceptTerms returns. In rememberTermsGate it clears
			// pending, which removes the dialog, and then runs the waiting action.
			onAccepted()
		} catch (e: Exception) {
			// The exception's own message is shown when it has one, and the generic text
			// otherwise.
			errorState.value = e.message ?: "Could not record your agreement. Try again."
		} finally {
			// finally resets busy after both success and failure, so the controls unlock after an
			// error.
			busyState.value = false
		}
	}
}

// --- Block ------------------------------------------------------------------

/**
 * Confirmation dialog for blocking a user.
 */
@Composable
fun BlockDialog(
    repo: SleeplessRepository,
    userId: Int?,
    username: String,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    // The dialog state is not keyed on userId. It resets only when the dialog leaves composition.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Back presses and outside taps are ignored while the block request runs.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        containerColor = Surface1,
        shape = RoundedCornerShape(CardRadius),
        icon = { Icon(Icons.Filled.Block, contentDescription = null, tint = TextSec) },
        title = { Text("Block $username?", color = TextHi) },
        text = {
            Column {
                // The explanatory text names Settings → Blocked users as the place to undo the
                // block.
                Text(
                    "They won't be able to comment on your videos, and you won't see " +
                        "their comments, channels or videos. You can unblock them in " +
                        "Settings → Blocked users.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = TextSec,
                )
                // An error from a failed block appears under the explanation, with a 6dp gap above
                // it.
                error.value?.let {
                    Spacer(Modifier.height(6.dp))
                    // The error text is drawn small and in red.
                    Text(it, style = MaterialTheme.typography.bodySmall, color = RedBright)
                }
            }
        },
        confirmButton = { blockDialogConfirmButton(scope, repo, userId, username, onDone, busy, error) },
        dismissButton = { blockDialogCancelButton(onDismiss, busy) },
    )
}

/** Confirm button of the block dialog. */
@Composable
private fun blockDialogConfirmButton(
    scope: CoroutineScope,
    repository: SleeplessRepository,
    userId: Int?,
    username: String,
    onDone: (String) -> Unit,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    // These delegates write straight to the dialog's shared busy and error states.
    var busy by busyState
    var error by errorState
            // busy and error are set synchronously in onClick, before the coroutine starts, so the
            // loading state and the disabled Cancel button appear immediately.
            PrimaryButton(
                label = "Block",
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // The request runs in the dialog's scope. blockDialogBlock is responsible
                        // for clearing busy on both outcomes.
                        blockDialogBlock(repository, userId, username, onDone, busyState, errorState)
                    }
                },
                loading = busy,
                icon = Icons.Filled.Block,
            )
}

/** Blocks the user and reports the outcome through [onDone] or the error state. */
internal suspend fun blockDialogBlock(
    repository: SleeplessRepository,
    userId: Int?,
    username: String,
    onDone: (String) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // block returns true when the server recorded the block and false when it was kept only on
    // this device. The two cases produce different confirmation texts.
    runCatching { repository.block(userId, username) }
        .onSuccess { onServer ->
            busy.value = false
            // The dialog does not close itself. onDone gets the message, and the caller decides
            // what to show and when to dismiss.
            onDone(
                if (onServer) "$username is blocked." else "$username is blocked on this device."
            )
        }
        .onFailure {
            // Busy is cleared before the error is set, so the buttons unlock and the message
            // appears in the same recomposition.
            busy.value = false
            // ApiErrors.message supplies the text, with "Couldn't block them." given as the
            // fallback.
            error.value = ApiErrors.message(it, "Couldn't block them.")
        }
}

/**
 * Reads busy for the cancel button. A read inside a composable also subscribes it to changes.
 */
private fun blockDialogBusy(busy: MutableState<Boolean>): Boolean = busy.value


// The block dialog's cancel button, and the blocked users screen, which loads the
// blocked list and shows either a message, a loading box, or the list itself.
@Composable
private fun blockDialogCancelButton(
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
) {
    // Cancel is disabled while the block request runs, to match the dismiss guard in BlockDialog.
    SecondaryButton(
        label = "Cancel",
        onClick = onDismiss,
        enabled = !blockDialogBusy(busy),
    )
}

// --- Screen ---

@Composable
fun BlockedUsersScreen(repo: SleeplessRepository, nav: NavHostController) {
    // null means the list has not loaded yet, and an empty list means nothing is blocked. The when
    // below depends on this difference.
    val users = remember { mutableStateOf<List<BlockedUser>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Usernames whose unblock request is in flight. The marks are per username, so all rows with
    // the same username share one mark.
    val busy = remember { mutableStateOf<Set<String>>(emptySet()) }
    val scope = rememberCoroutineScope()
    // The effect only starts the load, and blockedUsersScreenLoad launches its own coroutine in
    // the screen's scope.
    LaunchedEffect(Unit) { blockedUsersScreenLoad(scope, error, repo, users) }

    // The screen fills the window on the ink background, with the top bar above the state-specific
    // content.
    Column(Modifier.fillMaxSize().background(ink)) {
        // The top bar's back action pops the navigation back stack.
        SleeplessTopBar(
            title = "BLOCKED USERS",
            onBack = { nav.popBackStack() },
        )

        // Both values are read once per composition, which subscribes the screen to changes in the
        // list and the error.
        val current = blockedUsersScreenUsers(users)
        // The same error state holds both load failures and unblock failures.
        val currentError = blockedUsersScreenError(error)
        // Order matters here. For example, if the first load fails, users is null and error is
        // set, so the retry message shows. Retry clears the error, which switches to LoadingBox
        // until the result arrives.
        when {
            currentError != null && current == null -> StateMessage(
                title = "Couldn't load",
                body = currentError,
                actionLabel = "Try again",
                onAction = { blockedUsersScreenLoad(scope, error, repo, users) },
            )
            // Shown before the first successful load when there is no error.
            current == null -> LoadingBox()
            // A loaded but empty list gets its own message, with no action button.
            current.isEmpty() -> StateMessage(
                title = "You haven't blocked anyone",
                body = "Block someone from the ⋮ menu on their comment, video or channel. " +
                    "Their content disappears for you, and they can't comment on your videos.",
                icon = Icons.Filled.Block,
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                // The header counts the rows in the list being drawn, so it drops by one as soon
                // as an optimistic unblock removes a row.
                item {
                    // The header is drawn as a muted Kicker with 16dp side padding.
                    Kicker(
                        "${current.size} blocked · instant and private to you",
                        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = TextMut,
                    )
                }
                // Keys combine userId and username. For example, id 42 and "ana" give "42:ana",
                // and a device-only block for "ana" gives ":ana", so rows keep their identity when
                // others are removed.
                items(
                    count = current.size,
                    key = BlockedUsersItemsIndexed({ "${it.userId ?: ""}:${it.username}" }, current),
                    contentType = BlockedUsersNoContentType,
                ) { index ->
                    val user = current[index]
                    // Each row gets the shared states, so its unblock can change the list, the
                    // busy set and the error.
                    blockedUserRow(
                        user = user,
                        repo = repo,
                        scope = scope,
                        busy = busy,
                        users = users,
                        error = error,
                    )
                }
            }
        }

        // A failed action after the list has loaded is shown below the list.
        if (currentError != null && blockedUsersScreenUsers(users) != null) {
            // An error after the list has loaded, such as a failed unblock or a failed reload,
            // appears under the list instead of replacing it.
            Text(
                text = currentError,
                modifier = Modifier.padding(16.dp),
                color = redBright,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Loads the block list (the server's merged with this device's); a failure shows its message. */
private fun blockedUsersScreenLoad(
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    repo: SleeplessRepository,
    usersState: MutableState<List<BlockedUser>?>,
) {
    // These delegates write straight to the screen's states.
    var error by errorState
    var blocked by usersState
        // The error is cleared before the request, so a retry from the error state falls through
        // to LoadingBox while users is still null.
        error = null
        // Success replaces the whole list. Failure only sets the error and keeps any list already
        // shown.
        scope.launch {
            runCatching { repo.blockedUsers() }
                .onSuccess { blocked = it }
                .onFailure { error = ApiErrors.message(it, "Couldn't load your block list.") }
        }
}

/** One blocked user: avatar, name, and an Unblock button that is disabled while its request runs. */
@Composable
private fun blockedUserRow(
    user: BlockedUser,
    repo: SleeplessRepository,
    scope: CoroutineScope,
    busy: MutableState<Set<String>>,
    users: MutableState<List<BlockedUser>?>,
    error: MutableState<String?>,
) {
    // The avatar is keyed on user. It stays null until the URL resolves, and also stays null if
    // resolution fails.
    val avatar = remember(user) { mutableStateOf<String?>(null) }
    // The avatar lookup runs once per user and restarts if the row is reused for a different user.
    LaunchedEffect(user) { blockedUserAvatarLoad(repo, user, avatar) }
    // The action object is remembered per user, so the button's onClick keeps the same identity
    // across recompositions.
    val onUnblock = remember(user) { BlockedUserUnblockAction(user, scope, busy, repo, users, error) }
    // pending comes from the shared busy set, so the label and enabled state update as soon as the
    // set changes.
    val pending = user.username in blockedUsersGetBusy(busy)
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 40dp avatar shows the resolved picture URL, or null until it loads, together with the
        // username.
        Avatar(avatar.value, user.username, 40.dp)
        Spacer(Modifier.width(12.dp))
        // The name column takes the remaining width, so the Unblock button stays at the row's end.
        Column(Modifier.weight(1f)) {
            // Long usernames are kept to a single line.
            Text(user.username, color = TextHi, maxLines = 1, style = MaterialTheme.typography.titleMedium)
            // A block without a user id is kept only on this device.
            if (user.userId == null) Kicker("On this device only", color = TextMut)
        }
        // The button shows "Unblocking…" and is disabled while this username is in the busy set.
        SecondaryButton(
            if (pending) "Unblocking…" else "Unblock",
            enabled = !pending,
            onClick = onUnblock,
        )
    }
}

/**
 * These one-line helpers read or write a single MutableState. A read made during composition
 * subscribes the caller to that state.
 */
private fun blockedUsersScreenUsers(users: MutableState<List<BlockedUser>?>): List<BlockedUser>? = users.value
private fun blockedUsersScreenError(error: MutableState<String?>): String? = error.value
private fun blockedUsersGetUsers(users: MutableState<List<BlockedUser>?>): List<BlockedUser>? = users.value
private fun blockedUsersSetUsers(users: MutableState<List<BlockedUser>?>, value: List<BlockedUser>?) { users.value = value }
private fun blockedUsersGetBusy(busy: MutableState<Set<String>>): Set<String> = busy.value
private fun blockedUsersSetBusy(busy: MutableState<Set<String>>, value: Set<String>) { busy.value = value }
private fun blockedUsersSetError(error: MutableState<String?>, value: String?) { error.value = value }
private fun blockedUsersSetAvatar(avatar: MutableState<String?>, value: String?) { avatar.value = value }

/** Resolves the user's picture location to an absolute avatar URL, or null on failure. */
internal suspend fun blockedUserAvatarLoad(
    repository: SleeplessRepository,
    user: BlockedUser,
    avatar: MutableState<String?>
) {
    // Any failure from absolute() leaves the avatar null, so the row falls back to whatever Avatar
    // draws without a URL.
    blockedUsersSetAvatar(avatar, runCatching { repository.absolute(user.pictureLocation) }.getOrNull())
}

/**
 * Undo one block. Unblocking is instant + optimistic: the row goes at once and a failure
 * restores the previous list. The user's busy mark is cleared either way.
 */
internal suspend fun blockedUserUnblock(
    user: BlockedUser,
    repository: SleeplessRepository,
    users: MutableState<List<BlockedUser>?>,
    error: MutableState<String?>,
    busy: MutableState<Set<String>>
) {
    // The list is captured before the optimistic removal, so a failure can restore it.
    val previous = blockedUsersGetUsers(users)
    // The row disappears at once. Removal uses equality on BlockedUser, so rows equal to this user
    // are dropped too.
    blockedUsersSetUsers(users, previous?.filterNot { it == user }) // optimistic
    // On success the user is filtered from the current list again, so the user stays removed even
    // if a reload replaced the list meanwhile.
    runCatching { repository.unblock(user.userId, user.username) }
        .onSuccess { blockedUsersSetUsers(users, blockedUsersGetUsers(users)?.filterNot { it == user }) }
        .onFailure {
            // Putting back the snapshot returns the user to the position it had before the tap.
            blockedUsersSetUsers(users, previous) // revert in the order we had
            // The failure message appears under the list, because the list is non-null again.
            blockedUsersSetError(error, ApiErrors.message(it, "Couldn't unblock."))
        }
    // The busy mark is removed after both outcomes, which re-enables the row's button.
    blockedUsersSetBusy(busy, blockedUsersGetBusy(busy) - user.username)
}

/**
 * A function object is used as the Unblock onClick. Remembering one instance per user keeps the
 * click handler stable.
 */
internal class BlockedUserUnblockAction(
    private val user: BlockedUser,
    private val scope: CoroutineScope,
    private val busy: MutableState<Set<String>>,
    private val repository: SleeplessRepository,
    private val users: MutableState<List<BlockedUser>?>,
    private val error: MutableState<String?>
): () -> Unit {
    override fun invoke() {
        // The username is marked busy before launching, so the row shows "Unblocking…" in the next
        // frame.
        blockedUsersSetBusy(this.busy, blockedUsersGetBusy(this.busy) + this.user.username)
        // The unblock runs in the screen's scope, so it is cancelled if the screen leaves
        // composition.
        this.scope.launch { blockedUserUnblock(user, repository, users, error, busy) }
    }
}

/**
 * Adapts a per-user key function to the index-based key that LazyColumn items expects.
 */
internal class BlockedUsersItemsIndexed(
    private val key: (BlockedUser) -> Any,
    private val items: List<BlockedUser>
): (Int) -> Any {
    /**
     * Maps an index to its user's key. For example, index 0 with user 42 "ana" gives "42:ana".
     */
    override fun invoke(index: Int): Any = this.key(this.items[index])
}

/**
 * Every row reports a null content type, so all rows are treated as one type.
 */
internal object BlockedUsersNoContentType: (Any?) -> Any? {
    /**
     * The same value is returned for any item.
     */
    override fun invoke(item: Any?): Any? = null
}
