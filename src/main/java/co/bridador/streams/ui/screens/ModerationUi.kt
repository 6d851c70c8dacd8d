package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import co.bridador.streams.ui.theme.surface2
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textSec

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
    // Returning before remember means an empty list also drops the expanded state, so a menu whose
    // actions come back later starts closed.
    if (actions.isEmpty()) return
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { expanded = true }, modifier = Modifier.size(48.dp)) {
            Icon(
                imageVector = Icons.Filled.MoreVert,
                contentDescription = contentDescription,
                tint = tint,
            )
        }
        // The menu anchors to the enclosing Box, so it opens from the button.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            // Use the theme's surface2 instead of the M3 default container color.
            containerColor = surface2,
        ) {
            actions.forEach { action ->
                DropdownMenuItem(
                    text = { Text(action.label, color = textHi) },
                    onClick = {
                        expanded = false
                        action.onClick()
                    },
                    leadingIcon = action.icon?.let { icon ->
                        {
                            // The icon is decorative because the label text already names the
                            // item; a null icon leaves the leading slot out entirely.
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
