package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import co.bridador.streams.data.clockLabel
import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.model.StreamItem
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.components.SkeletonBar
import co.bridador.streams.ui.components.SkeletonRow
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.nav.LocalOpenDrawer
import co.bridador.streams.ui.theme.ButtonRadius
import co.bridador.streams.ui.theme.Ink
import co.bridador.streams.ui.theme.Line
import co.bridador.streams.ui.theme.LineStrong
import co.bridador.streams.ui.theme.MonoLabel
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.SleeplessRed
import co.bridador.streams.ui.theme.SleeplessRedDeep
import co.bridador.streams.ui.theme.Surface1
import co.bridador.streams.ui.theme.Surface2
import co.bridador.streams.ui.theme.Surface3
import co.bridador.streams.ui.theme.TextFaint
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.TextSec
import co.bridador.streams.ui.theme.bottomHairline
import co.bridador.streams.ui.theme.brandCard
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.request.crossfade

/*
 * The shared UI kit: the messages, labels, buttons, bars, badges and rows the screens have in
 * common, drawn with the theme's tokens and type styles.
 */

// --- Messages ---------------------------------------------------------------

/**
 * A centred empty, error or "not on this server" state: optional icon, a title, a body line and
 * an optional action button. The screens name the body `body`, `message` or `subtitle`, the
 * button's label `actionLabel`, `buttonText`, `ctaLabel` or `primaryLabel` and its handler
 * `onAction`, `onCta` or `onPrimary`; the first one given wins. The button shows only when it
 * has both a label and a handler.
 */
@Composable
fun StateMessage(
    title: String,
    body: String? = null,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    message: String? = null,
    subtitle: String? = null,
    buttonText: String? = null,
    ctaLabel: String? = null,
    primaryLabel: String? = null,
    onCta: (() -> Unit)? = null,
    onPrimary: (() -> Unit)? = null,
) {
    val text = body ?: message ?: subtitle
    val label = actionLabel ?: buttonText ?: ctaLabel ?: primaryLabel
    val action = onAction ?: onCta ?: onPrimary
    Box(modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 40.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (icon != null) {
                Icon(icon, contentDescription = null, tint = TextMut, modifier = Modifier.size(40.dp))
                Spacer(Modifier.height(14.dp))
            }
            Text(title, style = MaterialTheme.typography.titleMedium, color = TextHi, textAlign = TextAlign.Center)
            if (!text.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(text, style = MaterialTheme.typography.bodyMedium, color = TextSec, textAlign = TextAlign.Center)
            }
            if (label != null && action != null) {
                Spacer(Modifier.height(18.dp))
                PrimaryButton(label, onClick = action)
            }
        }
    }
}

/** One muted line centred in the available width, for an empty list section. */
@Composable
fun CenteredMessage(text: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp), contentAlignment = Alignment.Center) {
        Text(text, style = MaterialTheme.typography.bodyMedium, color = TextMut, textAlign = TextAlign.Center)
    }
}

/** A spinner centred in the space it gets; in a lazy list item it takes a padded strip. */
@Composable
fun LoadingBox(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = RedBright, strokeWidth = 3.dp)
    }
}

// --- Labels -------------------------------------------------------------------

/**
 * A small mono label ([MonoLabel]). [letterSpacing], in sp, replaces the style's own spacing.
 */
@Composable
fun Kicker(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = TextMut,
    maxLines: Int = 1,
    letterSpacing: Int? = null,
) {
    val style = MonoLabel
    Text(
        text,
        modifier = modifier,
        color = color,
        style = if (letterSpacing != null) style.copy(letterSpacing = letterSpacing.sp) else style,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * A list section's title, with an optional action at the end ("History", "All", "Clear").
 * The label is `actionLabel`, `actionText` or `trailing` and its handler `onAction`, `onSeeAll`
 * or `onTrailing` (also the trailing lambda); the action shows only with both.
 */
@Composable
fun SectionHeader(
    title: String,
    actionLabel: String? = null,
    modifier: Modifier = Modifier,
    actionText: String? = null,
    trailing: String? = null,
    onSeeAll: (() -> Unit)? = null,
    onTrailing: (() -> Unit)? = null,
    onAction: (() -> Unit)? = null,
) {
    val label = actionLabel ?: actionText ?: trailing
    val action = onAction ?: onSeeAll ?: onTrailing
    Row(
        modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 18.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            modifier = Modifier.weight(1f).padding(vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium,
            color = TextHi,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (label != null && action != null) {
            TextButton(onClick = action) { Kicker(label, color = RedBright) }
        }
    }
}

/** A plain section label in the list's flow, without an action. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, style = MaterialTheme.typography.titleSmall, color = TextSec, maxLines = 1)
}

/**
 * The display face with offset red copies behind it, [glitchLayers] of them, alternating left
 * and right by a further dp each.
 */
@Composable
fun GlitchText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleLarge,
    color: Color = TextHi,
    glitchLayers: Int = 1,
    textAlign: TextAlign? = null,
) {
    Box(modifier, contentAlignment = if (textAlign == TextAlign.Center) Alignment.Center else Alignment.CenterStart) {
        repeat(glitchLayers) { i ->
            val shift = ((i / 2) + 1) * (if (i % 2 == 0) -1 else 1)
            Text(
                text,
                modifier = Modifier.offset(x = shift.dp),
                color = SleeplessRed.copy(alpha = 0.6f),
                style = style,
                textAlign = textAlign,
            )
        }
        Text(text, color = color, style = style, textAlign = textAlign)
    }
}

// --- Badges -------------------------------------------------------------------

/**
 * A small rounded tag over a thumbnail or beside a name. The screens name the fill `background`
 * or `containerColor`, the text colour `color`, `textColor` or `contentColor`, the outline
 * `border` or `borderColor` and the text `text` or `label`.
 */
@Composable
fun Pill(
    text: String = "",
    background: Color = Ink.copy(alpha = 0.8f),
    color: Color = TextHi,
    modifier: Modifier = Modifier,
    border: Color? = null,
    label: String? = null,
    containerColor: Color? = null,
    contentColor: Color? = null,
    textColor: Color? = null,
    borderColor: Color? = null,
    icon: ImageVector? = null,
) {
    val shape = RoundedCornerShape(4.dp)
    val fg = textColor ?: contentColor ?: color
    val outline = border ?: borderColor
    Row(
        modifier
            .clip(shape)
            .background(containerColor ?: background, shape)
            .then(if (outline != null) Modifier.border(1.dp, outline, shape) else Modifier)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = fg, modifier = Modifier.size(12.dp))
            Spacer(Modifier.width(4.dp))
        }
        Text(label ?: text, color = fg, style = MonoLabel, maxLines = 1)
    }
}

/** The red "LIVE" tag with its dot; [text], when given, replaces [label]. */
@Composable
fun LiveBadge(modifier: Modifier = Modifier, label: String = "LIVE", text: String? = null) {
    Row(
        modifier
            .clip(RoundedCornerShape(4.dp))
            .background(SleeplessRed)
            .padding(horizontal = 7.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(Color.White))
        Spacer(Modifier.width(5.dp))
        Text(text ?: label, color = Color.White, style = MonoLabel, maxLines = 1)
    }
}

/**
 * A round avatar: the image when there is a URL (`url` or `avatarUrl`), over the name's first
 * letter, which shows while it loads or when there is none.
 */
@Composable
fun Avatar(
    url: String? = null,
    name: String? = null,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
    avatarUrl: String? = null,
    bytes: ByteArray? = null,
) {
    // Picked-but-unsaved bytes (a local preview) come before any URL.
    val src: Any? = bytes ?: url ?: avatarUrl
    Box(modifier.size(size).clip(CircleShape).background(Surface3), contentAlignment = Alignment.Center) {
        val initial = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        Text(initial, color = TextSec, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.SemiBold)
        if (src != null) {
            AsyncImage(
                model = fadeModel(src),
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

// --- Buttons ------------------------------------------------------------------

/**
 * The filled brand-red button. The label is `text` or `label`, the icon `icon` or
 * `leadingIcon`; while `loading` or `busy` a spinner takes the icon's place and taps are off.
 */
@Composable
fun PrimaryButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    label: String? = null,
    busy: Boolean = false,
    leadingIcon: ImageVector? = null,
) {
    val working = loading || busy
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled && !working,
        shape = RoundedCornerShape(ButtonRadius),
        colors = ButtonDefaults.buttonColors(
            containerColor = SleeplessRed,
            contentColor = TextHi,
            disabledContainerColor = SleeplessRedDeep.copy(alpha = 0.55f),
            disabledContentColor = TextMut,
        ),
    ) {
        ButtonContent(label ?: text, icon ?: leadingIcon, working)
    }
}

/** The outlined companion of [PrimaryButton], with the same parameters. */
@Composable
fun SecondaryButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    label: String? = null,
    busy: Boolean = false,
    leadingIcon: ImageVector? = null,
) {
    val working = loading || busy
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled && !working,
        shape = RoundedCornerShape(ButtonRadius),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Surface1,
            contentColor = TextHi,
            disabledContainerColor = Surface1,
            disabledContentColor = TextFaint,
        ),
        border = androidx.compose.foundation.BorderStroke(1.dp, if (enabled) LineStrong else Line),
    ) {
        ButtonContent(label ?: text, icon ?: leadingIcon, working)
    }
}

@Composable
private fun RowScope.ButtonContent(text: String, icon: ImageVector?, working: Boolean) {
    if (working) {
        CircularProgressIndicator(Modifier.size(18.dp), color = TextHi, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    } else if (icon != null) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
    Text(text, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

// --- Bars -----------------------------------------------------------------------

/**
 * A screen's top bar: back arrow when there is [onBack], else the drawer button when the root
 * offers one; the title in the display face, with [crumb] as a kicker above it (or as the
 * title when there is none); then [trailing] and [actions] (the trailing lambda) at the end.
 */
@Composable
fun SleeplessTopBar(
    title: String = "",
    onBack: (() -> Unit)? = null,
    crumb: String? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = rowScopeEmptyContent,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Ink)
            .statusBarsPadding()
            .height(56.dp)
            .bottomHairline()
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val openDrawer = LocalOpenDrawer.current
        when {
            onBack != null -> IconButton(onClick = onBack, content = backNavIcon)
            openDrawer != null -> IconButton(onClick = openDrawer, content = openMenuIcon)
            else -> Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
            if (crumb != null && title.isNotEmpty()) Kicker(crumb)
            Text(
                title.ifEmpty { crumb.orEmpty() },
                style = MaterialTheme.typography.titleLarge,
                color = TextHi,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (trailing != null) trailing()
        actions()
    }
}

// --- Fields ---------------------------------------------------------------------

/** Text-field colours in the palette, for both the outlined and the filled fields. */
@Composable
fun brandFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TextHi,
    unfocusedTextColor = TextHi,
    disabledTextColor = TextMut,
    focusedContainerColor = Surface2,
    unfocusedContainerColor = Surface2,
    disabledContainerColor = Surface1,
    cursorColor = RedBright,
    focusedBorderColor = RedBright,
    unfocusedBorderColor = LineStrong,
    disabledBorderColor = Line,
    focusedLabelColor = TextSec,
    unfocusedLabelColor = TextMut,
    focusedPlaceholderColor = TextFaint,
    unfocusedPlaceholderColor = TextFaint,
    focusedLeadingIconColor = TextMut,
    unfocusedLeadingIconColor = TextMut,
    focusedTrailingIconColor = TextSec,
    unfocusedTrailingIconColor = TextMut,
)

// --- Formatting -----------------------------------------------------------------

/** An image request for [data] (a URL, or picked bytes) that cross-fades in when it arrives. */
@Composable
fun fadeModel(data: Any?): ImageRequest =
    ImageRequest.Builder(LocalPlatformContext.current)
        .data(data)
        .crossfade(true)
        .build()

/**
 * A count in at most four characters plus a suffix, cut (not rounded) to one decimal:
 * 950 is "950", 1_250 is "1.2K", 3_000_000 is "3M".
 */
fun compactCount(n: Int): String = when {
    n >= 1_000_000 -> oneDecimal(n / 100_000) + "M"
    n >= 1_000 -> oneDecimal(n / 100) + "K"
    else -> n.toString()
}

/** Tenths as text with the decimal only when it is not zero: 12 is "1.2", 30 is "3". */
private fun oneDecimal(tenths: Int): String =
    if (tenths % 10 == 0) "${tenths / 10}" else "${tenths / 10}.${tenths % 10}"

/**
 * A server timestamp as a short local date ("Mar 5", with the year when it is not this one),
 * or null when there is none or it doesn't parse. Takes ISO-8601 with or without a zone (none
 * means UTC), with a space or a "T" before the time, or a bare date.
 */
fun shortDate(timestamp: String?): String? {
    val raw = timestamp?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val iso = if (raw.length > 10 && raw[10] == ' ') raw.replaceRange(10, 11, "T") else raw
    val zone = java.time.ZoneId.systemDefault()
    val date = runCatching { java.time.OffsetDateTime.parse(iso).atZoneSameInstant(zone).toLocalDate() }
        .recoverCatching { java.time.LocalDateTime.parse(iso).atZone(java.time.ZoneOffset.UTC).withZoneSameInstant(zone).toLocalDate() }
        .recoverCatching { java.time.LocalDate.parse(iso) }
        .getOrNull() ?: return null
    val pattern = if (date.year == java.time.LocalDate.now(zone).year) "MMM d" else "MMM d, yyyy"
    return date.format(java.time.format.DateTimeFormatter.ofPattern(pattern, java.util.Locale.getDefault()))
}

// --- Rows -------------------------------------------------------------------------

/** [path] resolved against the server in the background; null until then or when it fails. */
@Composable
private fun rememberImageUrl(repo: SleeplessRepository, path: String?): String? {
    var url by remember(path) { mutableStateOf<String?>(null) }
    LaunchedEffect(path) { url = runCatching { repo.absolute(path) }.getOrNull() }
    return url
}

/** A 16:9 thumbnail on the card surface, with [overlay] drawn over the image. */
@Composable
private fun Thumb(url: String?, modifier: Modifier, overlay: @Composable BoxScope.() -> Unit) {
    Box(modifier.aspectRatio(16f / 9f).brandCard(color = Surface2)) {
        if (url != null) {
            AsyncImage(
                model = fadeModel(url),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        overlay()
    }
}

/**
 * A video in a list: thumbnail with its length, title, channel and views, and the card menu.
 * A tap calls [open] with the video's watch route; a long press offers it to the save-to-list
 * sheet when the root provides one.
 */
@Composable
fun VideoRow(video: Video, repo: SleeplessRepository, open: (String) -> Unit) =
    VideoRowContent(video, repo, null, open)

/** [VideoRow] that navigates with [nav]; [leading] sits before the thumbnail (a rank, say). */
@Composable
fun VideoRow(
    video: Video,
    repo: SleeplessRepository,
    nav: NavHostController,
    leading: (@Composable () -> Unit)? = null,
) = VideoRowContent(video, repo, leading) { nav.navigate(it) }

@Composable
private fun VideoRowContent(
    video: Video,
    repo: SleeplessRepository,
    leading: (@Composable () -> Unit)?,
    open: (String) -> Unit,
) {
    val saveTo = LocalSaveToList.current
    val thumb = rememberImageUrl(repo, video.thumbnail)
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = { open(Dest.watchVideo(video.id)) },
                onLongClick = saveTo?.let { save -> { save(video.id) } },
            )
            .padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) {
            leading()
            Spacer(Modifier.width(10.dp))
        }
        Thumb(thumb, Modifier.width(140.dp)) {
            if (video.ageRestricted) {
                Pill("18+", SleeplessRedDeep, modifier = Modifier.align(Alignment.TopEnd).padding(4.dp), textColor = SleeplessRed)
            }
            if (video.length > 0) {
                Pill(clockLabel(video.length), modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp))
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(video.title, style = MaterialTheme.typography.titleSmall, color = TextHi, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Kicker(listOfNotNull(video.channelName, "${compactCount(video.views)} views").joinToString(" · "))
        }
        CardMenuButton(repo, "video", video.id, video.channelId, video.title)
    }
}

/**
 * A live stream in a list: thumbnail with the live badge, title, channel and viewers, and the
 * card menu. A tap calls [open] with the channel's live route.
 */
@Composable
fun StreamItemRow(item: StreamItem, repo: SleeplessRepository, open: (String) -> Unit) {
    val thumb = rememberImageUrl(repo, item.thumbnail)
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { open(Dest.watchLive(item.channelId)) }
            .padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Thumb(thumb, Modifier.width(140.dp)) {
            LiveBadge(Modifier.align(Alignment.TopStart).padding(4.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, style = MaterialTheme.typography.titleSmall, color = TextHi, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Kicker("${item.channelName} · ${compactCount(item.viewers)} watching")
        }
        CardMenuButton(repo, "stream", item.id, item.channelId, item.title)
    }
}

/** [StreamItemRow] that navigates with [nav]. */
@Composable
fun StreamItemRow(item: StreamItem, repo: SleeplessRepository, nav: NavHostController) =
    StreamItemRow(item, repo) { nav.navigate(it) }

/** A live stream on the home feed: the [StreamItemRow] that navigates with [nav]. */
@Composable
fun LiveItem(item: StreamItem, repo: SleeplessRepository, nav: NavHostController) =
    StreamItemRow(item, repo, nav)

/**
 * A channel in a list: avatar, name, subscribers and the live badge when it is on air. A tap
 * calls [open] with the channel's route.
 */
@Composable
fun ChannelRow(channel: Channel, repo: SleeplessRepository, open: (String) -> Unit) {
    val image = rememberImageUrl(repo, channel.image)
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { open(Dest.channel(channel.id)) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(image, channel.name, 48.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(channel.name, style = MaterialTheme.typography.titleSmall, color = TextHi, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Kicker("${compactCount(channel.subscribers)} subscribers")
        }
        if (channel.isLive) LiveBadge()
    }
}

/** A recent search: a tap calls [onPick] with it, the cross [onRemove]. */
@Composable
fun RecentRow(query: String, onPick: (String) -> Unit, onRemove: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onPick(query) }
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.History, contentDescription = null, tint = TextMut, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(14.dp))
        Text(query, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, color = TextHi, maxLines = 1, overflow = TextOverflow.Ellipsis)
        IconButton(onClick = { onRemove(query) }) {
            Icon(Icons.Filled.Close, contentDescription = "Remove", tint = TextMut)
        }
    }
}

/**
 * A live stream as a full-width card: thumbnail with the live badge, title, channel and viewers,
 * and the save button. The thumbnail is used as the server gives it.
 */
@Composable
fun VideoCard(item: StreamItem, onClick: () -> Unit, onToggleWatchLater: () -> Unit, modifier: Modifier = Modifier) =
    VideoCardContent(
        item.thumbnail, item.title, "${item.channelName} · ${compactCount(item.viewers)} watching",
        onClick, onToggleWatchLater, modifier,
    ) {
        LiveBadge(Modifier.align(Alignment.TopStart).padding(6.dp))
    }

/** A video as a full-width card: thumbnail with its length, title, channel and views, and the save button. */
@Composable
fun VideoCard(video: Video, onClick: () -> Unit, onToggleWatchLater: () -> Unit, modifier: Modifier = Modifier) =
    VideoCardContent(
        video.thumbnail, video.title,
        listOfNotNull(video.channelName, "${compactCount(video.views)} views", shortDate(video.uploadDate)).joinToString(" · "),
        onClick, onToggleWatchLater, modifier,
    ) {
        if (video.length > 0) {
            Pill(clockLabel(video.length), modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp))
        }
    }

@Composable
private fun VideoCardContent(
    thumbnail: String?,
    title: String,
    line: String,
    onClick: () -> Unit,
    onToggleWatchLater: () -> Unit,
    modifier: Modifier,
    overlay: @Composable BoxScope.() -> Unit,
) {
    Column(modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Thumb(thumbnail, Modifier.fillMaxWidth(), overlay)
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, color = TextHi, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                Kicker(line)
            }
            IconButton(onClick = onToggleWatchLater, content = CardsLambdas.saveToListIcon)
        }
    }
}

// --- Placeholders ------------------------------------------------------------------
// The screens' names for the loading row; each is the one [SkeletonRow].

@Composable
fun VideoRowSkeleton() = SkeletonRow()

@Composable
fun VideoRowShimmer() = SkeletonRow()

@Composable
fun TrendingRowSkeleton() = SkeletonRow()

@Composable
fun WatchRowSkeleton() = SkeletonRow()

/** The loading stand-in for a video card: a full-width 16:9 block over two text bars. */
@Composable
fun SleeplessCardSkeleton(modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).brandCard(color = Surface2))
        SkeletonBar(Modifier.fillMaxWidth(0.8f).height(14.dp))
        SkeletonBar(Modifier.fillMaxWidth(0.45f).height(11.dp))
    }
}

/** [SleeplessCardSkeleton] with the feed's margins. */
@Composable
fun VideoCardShimmer() = SleeplessCardSkeleton(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp))
