package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.Moderation
import co.bridador.streams.data.ReportTarget
import co.bridador.streams.data.model.CommunityInfo
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.amber
import co.bridador.streams.ui.theme.hairline
import co.bridador.streams.ui.theme.surface1
import co.bridador.streams.ui.theme.surface2
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textLo
import co.bridador.streams.ui.theme.upvote
import co.bridador.streams.ui.theme.voteActive

import kotlinx.coroutines.launch

/**
 * Each pair's first value is the reason code passed to repo.report and the second is the label
 * shown; groups and rows render in list order.
 */
private val ReportReasonGroups = listOf(
    "Community standards" to listOf(
        "spam" to "Spam or link farming",
        "tos_violation" to "Terms of service violation",
        "off_topic" to "Off-topic contribution",
        "dmca" to "Copyright or DMCA concern",
        "instance_violation" to "Instance rule violation",
    ),
    "Personal safety" to listOf(
        "self_harm" to "Self-harm or suicide",
        "doxxing" to "Doxxing / personal information",
    ),
    "Illegal / exploitative" to listOf(
        "csae" to "Child safety concern",
        "other_illegal" to "Other illegal content",
    ),
)

/** Report-a-post bottom sheet: reason code + optional note; a null response shows the unavailable state. */
@Composable
fun ReportSheet(repo: SleeplessRepository, target: ReportTarget, onDismiss: () -> Unit) {
    // Not keyed on target, so the community info loaded once by the effect below survives target
    // changes; it is null until that load finishes.
    var info by remember { mutableStateOf<CommunityInfo?>(null) }
    // Keyed on target so a new target starts with no reason, an empty note, the editing state and
    // no error.
    var reason by remember(target) { mutableStateOf<String?>(null) }
    var note by remember(target) { mutableStateOf("") }
    var ui by remember(target) { mutableStateOf<ReportUi>(ReportUi.Editing) }
    var error by remember(target) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    // Skipping the partial state opens the sheet fully expanded.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    LaunchedEffect(Unit) { info = repo.community() }

    fun send() {
        // Without a reason nothing is sent and the sheet stays editable with a prompt.
        val code = reason ?: run { error = "Choose a reason."; return }
        // Sending disables the primary button, so a second tap cannot start a duplicate request.
        ui = ReportUi.Sending; error = null
        scope.launch {
            // A thrown failure returns to editing with the chosen reason and note kept, so the
            // user can retry; a null result means reporting is unavailable, and any other result
            // shows the thanks message.
            runCatching { repo.report(target, code, note) }
                .onSuccess { ui = if (it == null) ReportUi.Unavailable else ReportUi.Done(Moderation.reportThanks(it.duplicate, it.responseHours)) }
                .onFailure { ui = ReportUi.Editing; error = ApiErrors.message(it, "Couldn't send the report.") }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp),
        containerColor = surface1,
        contentColor = textHi,
        dragHandle = { BottomSheetDefaults.DragHandle(color = hairline) },
    ) {
        // Capturing ui in r lets the branches smart-cast, e.g. reading r.message in Done.
        when (val r = ui) {
            is ReportUi.Done -> Box(Modifier.fillMaxWidth().height(320.dp), contentAlignment = Alignment.Center) {
                EmptyState("Report sent", r.message, "Done") { onDismiss() }
            }
            ReportUi.Unavailable -> Box(Modifier.fillMaxWidth().height(360.dp), contentAlignment = Alignment.Center) {
                Column(Modifier.padding(horizontal = 18.dp)) {
                    // Both the action label and the action come from osaReportUrl, so they are
                    // either both present or both null.
                    EmptyState(
                        "Report unavailable here",
                        Moderation.reportUnavailableBody(info),
                        info?.osaReportUrl?.let { "Open community report" },
                        info?.osaReportUrl?.let { { runCatching { uri.openUri(it) } } },
                    )
                    TextButton({ onDismiss() }, Modifier.fillMaxWidth()) { Text("Close", fontWeight = FontWeight.SemiBold) }
                }
            }
            else -> Column(Modifier.fillMaxWidth()) {
                SheetFrame(
                    title = "Report a post",
                    trailing = null,
                    onDismiss = onDismiss,
                    primaryLabel = if (r is ReportUi.Sending) "Sending…" else "Submit report",
                    primaryEnabled = r !is ReportUi.Sending,
                    onPrimary = { send() },
                ) {
                    Text("Choose a reason. Short details help the community team act faster.", color = textLo, style = MaterialTheme.typography.bodyMedium)
                    // One reason state spans every group, so selecting a row clears the selection
                    // in any other group.
                    ReportReasonGroups.forEach { (group, reasons) ->
                        Section(group) {
                            reasons.forEach { (code, label) ->
                                val selected = reason == code
                                androidx.compose.foundation.layout.Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .background(if (selected) voteActive.copy(alpha = 0.22f) else surface2, RoundedCornerShape(8.dp))
                                        .border(1.dp, if (selected) amber.copy(alpha = 0.72f) else hairline, RoundedCornerShape(8.dp))
                                        .clickable { reason = code }
                                        .padding(horizontal = 12.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(label, Modifier.weight(1f), color = textHi, style = MaterialTheme.typography.bodySmall, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                                    if (selected) {
                                        Spacer(Modifier.width(8.dp))
                                        Box(Modifier.size(18.dp).background(amber, CircleShape), contentAlignment = Alignment.Center) {
                                            Text("✓", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    StreamTextField(note, { note = it }, "Additional details (optional)", maxLines = 4)
                    error?.let { Text(it, color = upvote.copy(.9f), style = MaterialTheme.typography.bodySmall) }
                    // Until community info loads this receives null.
                    Text(Moderation.reportEscalationNote(info), color = textLo, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
