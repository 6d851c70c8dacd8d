package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.model.StudioChannel
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.brandCard
import co.bridador.streams.ui.theme.buttonRadius
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.surface2
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut

// Card for one studio channel: header with avatar and live badge, counts, and a link to its scheduled streams.
@Composable
private fun LazyItemScope.ChannelItem(nav: NavHostController, channel: StudioChannel, repo: SleeplessRepository) {
	// The first padding is spacing outside the card and the second is inset inside it, so swapping
	// the order around brandCard changes the layout.
	Column(modifier = Modifier.fillMaxWidth().padding(16.dp).brandCard().padding(16.dp)) {
		Row(verticalAlignment = Alignment.CenterVertically) {
			// Keying remember on the image resets the avatar to null whenever the image changes,
			// so the previous channel's picture is not shown while the new one resolves.
			val img = remember(channel.image){ mutableStateOf<String?>(value = null)}
			// Resolves the avatar image again whenever the channel's image changes.
			LaunchedEffect(channel.image) { img.value = repo.resolveImage(channel.image) }
			Avatar(avatarUrl = img.value, name = channel.name, size = 44.dp)
			Spacer(Modifier.width(12.dp))
			// Weight takes the leftover width, keeping the live badge at the row's end while a
			// long name is cut to one ellipsized line.
			Column(modifier = Modifier.weight(1f)) {
				Text(
					text = channel.name, color = textHi,
					style = MaterialTheme.typography.titleMedium,
					maxLines = 1, overflow = TextOverflow.Ellipsis
				)
				Kicker(text = compactCount(n = channel.subscribers) + " subscribers", color = textMut)
			}
			if (channel.isLive) LiveBadge()
		}
		Spacer(Modifier.height(12.dp))
		Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
			Stat(label = "Videos", value = channel.videoCount)
			Stat(label = "Drafts", value = channel.draftCount)
			Stat(label = "Processing", value = channel.processingCount)
		}
		Spacer(Modifier.height(12.dp))
		// Clip comes before background and clickable so both the fill and the touch ripple follow
		// the rounded corners; padding comes last so the padded area is tappable too.
		Row(
			modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(buttonRadius))
				.background(color = surface2)
				.clickable { nav.navigate(route = Dest.studioSchedule(channelId = channel.id)) }
				.padding(horizontal = 12.dp, vertical = 12.dp),
			verticalAlignment = Alignment.CenterVertically
		) {
			// The icons are decorative: the row's text already describes the action.
			Icon(imageVector = Icons.Filled.CalendarMonth, contentDescription = null, tint = redBright)
			Spacer(Modifier.width(10.dp))
			Column(modifier = Modifier.weight(1f)) {
				Text(
					text = "Scheduled streams", color = textHi,
					style = MaterialTheme.typography.titleSmall
				)
				Text(
					text = "Announce a live stream so viewers can get a reminder",
					color = textMut, style = MaterialTheme.typography.bodySmall
				)
			}
			// The auto-mirrored arrow flips in right-to-left layouts.
			Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = textMut)
		}
	}
}
