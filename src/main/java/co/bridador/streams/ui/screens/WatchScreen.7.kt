package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.model.Comment
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.TextSec

// One comment: the author's avatar and name, the posting date, the comment text
// and an overflow menu. The avatar URL is resolved once per comment id; a failed
// lookup leaves it empty.
@Composable
private fun CommentRow(repo: SleeplessRepository, c: Comment, actions: List<MenuAction> = emptyList()) {
    // Keyed on the comment id, so a row reused for another comment starts again at null instead of
    // showing the previous author's avatar.
    var avatar by remember(c.id) { mutableStateOf<String?>(null) }
    // Restarts whenever the id changes; any failure from absolute() becomes null rather than
    // escaping.
    LaunchedEffect(c.id) { avatar = runCatching { repo.absolute(c.userAvatar) }.getOrNull() }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        Avatar(avatar, c.userName, 36.dp)
        Spacer(Modifier.width(12.dp))
        // Weight makes the text take the leftover width, keeping the overflow menu at the end.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.userName, style = MaterialTheme.typography.titleSmall, color = TextHi)
                // When shortDate gives null, the spacer is dropped along with the date, so no
                // stray gap follows the name.
                shortDate(c.timestamp)?.let { Spacer(Modifier.width(8.dp)); Kicker(it, color = TextMut) }
            }
            Spacer(Modifier.height(2.dp))
            Text(c.comment, style = MaterialTheme.typography.bodyMedium, color = TextSec)
        }
        OverflowMenu(actions, tint = TextMut, contentDesc = "Comment options")
    }
}
