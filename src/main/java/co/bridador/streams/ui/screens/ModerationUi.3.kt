package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.Moderation
import co.bridador.streams.data.ReportTarget
import co.bridador.streams.data.model.CommunityInfo
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.ButtonRadius
import co.bridador.streams.ui.theme.Line
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.SleeplessRed
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.TextSec
import kotlinx.coroutines.CoroutineScope

// Content of the report bottom sheet: the heading, the reason list, the note
// field, any error text and the action buttons.
@Composable
private fun ColumnScope.ReportSheetContent(
    target: ReportTarget,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    repo: SleeplessRepository,
    uri: UriHandler,
    uiDelegate: MutableState<ReportUi>,
    infoDelegate: MutableState<CommunityInfo?>,
    noteDelegate: MutableState<String>,
    reasonDelegate: MutableState<String?>,
    errorDelegate: MutableState<String?>,
) {
    // Navigation bar padding comes before IME padding so the buttons stay above both the system
    // bar and the keyboard while the note is being typed.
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
            Box(Modifier.size(7.dp).background(SleeplessRed))
            Spacer(Modifier.width(10.dp))
            GlitchText("REPORT", style = MaterialTheme.typography.titleLarge)
        }
        Text(
            "What's wrong with this ${target.label}?",
            style = MaterialTheme.typography.bodyMedium,
            color = TextSec,
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 8.dp),
        )
        HorizontalDivider(color = Line)

        // Three layouts hang off the report state: Done shows the server's message, Unavailable
        // shows the contact fallback, and every other state shows the form. Inputs take edits only
        // while the state is Editing, so reasons, notes and Cancel are locked during Sending.
        when (val ui = uiDelegate.value) {
            is ReportUi.Done -> StateMessage(
                title = "Report sent",
                body = ui.message,
                icon = Icons.Filled.Shield,
                actionLabel = "Done",
                onAction = onDismiss,
            )
            ReportUi.Unavailable -> {
                // Null when the community info has not loaded or has no contact form URL. The
                // button then reads "Close", and the nullable value is still passed on to
                // reportSheetContactAction.
                val contact = infoDelegate.value?.contactFormUrl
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
                // Falls back to the built-in reasons when the community info is missing or has no
                // reason list. An empty list from the server is used as is, which leaves nothing
                // to pick.
                val reasons = infoDelegate.value?.reasons
                    ?: Moderation.DEFAULT_REASONS
                // The height cap plus scrolling keep a long reason list from pushing the note
                // field and buttons off the sheet. The buttons sit inside this scrolling column.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 520.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Selection is matched by reason id, so ids need to be unique or several rows
                    // would show as selected at once.
                    reasons.forEach { r ->
                        val selected = reasonDelegate.value == r.id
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
                                        reasonDelegate.value = r.id
                                        errorDelegate.value = null
                                    },
                                )
                                .padding(horizontal = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so the whole row, through selectable, owns the click
                            // and the radio-button semantics. The row's 48dp minimum height keeps
                            // the touch target large.
                            RadioButton(
                                selected = selected,
                                onClick = null,
                                colors = RadioButtonDefaults.colors(
                                    selectedColor = SleeplessRed,
                                    unselectedColor = TextMut,
                                ),
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(
                                r.label,
                                style = MaterialTheme.typography.bodyLarge,
                                color = TextHi,
                            )
                        }
                    }

                    // Notes are capped at 1000 characters.
                    OutlinedTextField(
                        value = noteDelegate.value,
                        onValueChange = { noteDelegate.value = it.take(1000) },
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
                    // Shows 24 hours when the community info does not give a response time.
                    Text(
                        "Reports are private. Staff review every report within " +
                            "${infoDelegate.value?.responseHours ?: 24} hours.",
                        style = MaterialTheme.typography.bodySmall,
                        color = TextMut,
                        modifier = Modifier.padding(horizontal = 20.dp),
                    )

                    // The send error stays visible until a new reason is picked, since picking one
                    // clears it.
                    val err = errorDelegate.value
                    if (err != null) {
                        Text(
                            err,
                            style = MaterialTheme.typography.bodySmall,
                            color = RedBright,
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                        )
                    }

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cancel and Send each take half the row's width.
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
                                    reasonDelegate = reasonDelegate,
                                    errorDelegate = errorDelegate,
                                    uiDelegate = uiDelegate,
                                    repo = repo,
                                    target = target,
                                    noteDelegate = noteDelegate,
                                )
                            },
                            modifier = Modifier.weight(1f),
                            enabled = reasonDelegate.value != null,
                            loading = ui == ReportUi.Sending,
                            icon = Icons.Filled.Flag,
                        )
                    }
                }
            }
        }
    }
}
