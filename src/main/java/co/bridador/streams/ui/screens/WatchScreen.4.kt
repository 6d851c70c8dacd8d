package co.bridador.streams.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.PlaylistAddCheck
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import co.bridador.streams.data.model.Chapter
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.model.aiLabel
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.PlatformServices
import co.bridador.streams.playback.PlayerHost
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.Line
import co.bridador.streams.ui.theme.Positive
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import kotlinx.coroutines.CoroutineScope

/**
 * The watch page's details item: premiere panel or load error, title and meta line,
 * channel row with subscribe, action chips, resume chip, notice, description and chapters.
 */
@Composable
private fun LazyItemScope.WatchDetailsItem(
    repo: SleeplessRepository,
    nav: NavHostController,
    chapterNow: Int,
    playerKey: String,
    host: PlayerHost,
    premiere: MutableState<UpcomingEvent?>,
    title: MutableState<String>,
    loadError: MutableState<String?>,
    reloadKey: MutableState<Int>,
    isLive: MutableState<Boolean>,
    offlineCopy: MutableState<Boolean>,
    views: MutableState<Int>,
    uploaded: MutableState<String?>,
    aiDisclosure: MutableState<String?>,
    channelId: MutableState<Int?>,
    scope: CoroutineScope,
    avatarUrl: MutableState<String?>,
    channelName: MutableState<String>,
    subscribed: MutableState<Boolean>,
    videoId: Int?,
    liveChannelId: Int?,
    platform: PlatformServices,
    savedIn: MutableState<Collection<Int>?>,
    showSave: MutableState<Boolean>,
    liked: MutableState<Boolean>,
    likeSynced: MutableState<Boolean>,
    notice: MutableState<String?>,
    reportTarget: MutableState<*>,
    ownerName: MutableState<String?>,
    ownerId: MutableState<Int?>,
    myId: MutableState<String?>,
    blocks: State<*>,
    blockTarget: MutableState<*>,
    resumedChip: MutableState<Double?>,
    description: MutableState<String?>,
    chapters: MutableState<List<Chapter>>,
) {
    val p = premiere.value
    // The premiere panel and the load error only take over while no title has loaded. The details
    // column below still renders either way.
    if (p != null && title.value.isEmpty()) {
        // Leaving the countdown drops the premiere and forces a fresh load.
        PremiereCountdownPanel(repo, nav, p, remember {
            {
                premiere.value = null
                loadError.value = null
                reloadKey.value = reloadKey.value + 1
            }
        })
    } else if (loadError.value != null && title.value.isEmpty()) {
        // Nothing has loaded at this point, so the only action offered is leaving the screen.
        StateMessage(
            "Couldn't load this",
            loadError.value,
            actionLabel = "Go back",
            onAction = remember(nav) { { nav.popBackStack() } },
        )
    }

    Column(Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 10.dp)) {
        if (isLive.value) {
            LiveBadge()
            Spacer(Modifier.height(10.dp))
        }
        Text(
            title.value,
            color = TextHi,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 20.sp, lineHeight = 26.sp),
        )
        // For a downloaded copy, a load error replaces the offline note and turns red. Without an
        // error the note stays green.
        if (offlineCopy.value) {
            Spacer(Modifier.height(6.dp))
            Kicker(
                loadError.value ?: "Offline \u00b7 playing your download",
                color = if (loadError.value != null) RedBright else Positive,
            )
        } else if (!isLive.value && title.value.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Kicker(
                listOfNotNull("${compactCount(views.value)} views", uploaded.value).joinToString(" \u00b7 "),
                color = TextMut,
            )
        }
        // The label appears only when aiLabel maps the disclosure to a non-null value, and never
        // on live streams.
        if (!isLive.value && aiLabel(aiDisclosure.value) != null) {
            Spacer(Modifier.height(10.dp))
            AiDisclosureLabel(aiDisclosure.value)
        }
    }

    // The click lambda is remembered on nav only, so it reads channelId.value at click time. It
    // stays disabled until the channel id is known.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(
                enabled = channelId.value != null,
                onClick = remember(nav) { { channelId.value?.let { nav.navigate(Dest.channel(it)) } } },
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(avatarUrl.value, channelName.value, 44.dp)
        Spacer(Modifier.width(12.dp))
        Text(
            channelName.value,
            modifier = Modifier.weight(1f),
            color = TextHi,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.width(8.dp))
        // Both buttons call the same toggle. Only the label and style follow the subscribed state.
        if (subscribed.value) {
            SecondaryButton("Subscribed", remember(scope, repo) { { toggleSub(scope, channelId, subscribed, repo) } })
        } else {
            PrimaryButton("Subscribe", remember(scope, repo) { { toggleSub(scope, channelId, subscribed, repo) } })
        }
    }

    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Saving needs a video id. A null and an empty collection both count as unsaved.
        if (videoId != null) {
            val saved = !savedIn.value.isNullOrEmpty()
            ActionChip(
                if (saved) Icons.AutoMirrored.Filled.PlaylistAddCheck else Icons.AutoMirrored.Filled.PlaylistAdd,
                if (saved) "Saved" else "Save",
                saved,
                remember { { showSave.value = true } },
            )
        }
        // Downloads are offered only once the video's title has loaded.
        if (videoId != null && title.value.isNotEmpty()) {
            DownloadChip(videoId, remember(nav) { { nav.navigate("downloads") { launchSingleTop = true } } })
        }
        // Liking passes both ids, so it serves a video or a live channel.
        ActionChip(
            Icons.Filled.ThumbUp,
            if (liked.value) "Liked" else "Like",
            liked.value,
            remember(videoId, liveChannelId, scope, repo) {
                { toggleLike(videoId, liveChannelId, scope, liked, likeSynced, repo, notice) }
            },
        )
        ActionChip(
            Icons.Filled.Share,
            "Share",
            onClick = remember(scope, videoId, repo, platform) { { share(scope, videoId, repo, platform, title) } },
        )
        OverflowMenu(
            mediaActions(
                videoId, liveChannelId, reportTarget, ownerName, ownerId, myId, blocks,
                scope, repo, notice, blockTarget,
            ),
            contentDescription = "Report or block",
        )
    }

    // The remembered lambda re-reads resumedChip.value instead of capturing `at`, which could be
    // stale. Clearing the value afterwards hides the chip once used.
    resumedChip.value?.let { at ->
        ResumeChip(at, remember(playerKey, host) {
            {
                resumedChip.value?.let { seekTo(playerKey, host, it) }
                resumedChip.value = null
            }
        })
    }

    notice.value?.let {
        Text(
            it,
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = Positive,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    // A blank description is hidden, the same as a missing one.
    description.value?.takeIf { it.isNotBlank() }?.let {
        // Live streams have nothing to seek to, so their description gets no timestamp links.
        ExpandableDescription(
            it,
            if (isLive.value) null else remember(playerKey, host) { { s: Double -> seekTo(playerKey, host, s) } },
        )
    }

    // Chapters always receive a seek callback, unlike the description, and chapterNow marks the
    // current one.
    ChaptersSection(
        chapters.value,
        chapterNow,
        remember(playerKey, host) { { s: Double -> seekTo(playerKey, host, s) } },
    )
    HorizontalDivider(Modifier.padding(top = 10.dp), color = Line)
}
