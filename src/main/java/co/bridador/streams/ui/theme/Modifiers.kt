package co.bridador.streams.ui.theme

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * The shared card surface: rounded to [CardRadius], filled and outlined with a 1dp border. It
 * clips, so a ripple or image added after it keeps the rounded corners. `fill` and `background`
 * are other names for `color`; the first one given wins.
 */
fun Modifier.brandCard(
    color: Color = Surface1,
    border: Color = Line,
    fill: Color? = null,
    background: Color? = null,
): Modifier {
    val shape = RoundedCornerShape(CardRadius)
    return this
        .clip(shape)
        .background(fill ?: background ?: color, shape)
        .border(1.dp, border, shape)
}

/** Shrinks the element slightly while [interactionSource] reports a press. */
fun Modifier.pressScale(interactionSource: InteractionSource): Modifier = composed {
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.97f else 1f, label = "pressScale")
    graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

/** A tappable surface that scales down under the finger, with the usual ripple. */
fun Modifier.brandPressable(onClick: () -> Unit): Modifier = composed {
    val press = remember { MutableInteractionSource() }
    pressScale(press).clickable(interactionSource = press, indication = LocalIndication.current, onClick = onClick)
}

/** Fades the element in while it rises 16dp, once, when it first enters composition. */
fun Modifier.enterFadeUp(): Modifier = composed {
    val shown = remember { Animatable(0f) }
    LaunchedEffect(Unit) { shown.animateTo(1f, tween(durationMillis = 450)) }
    graphicsLayer {
        alpha = shown.value
        translationY = (1f - shown.value) * 16.dp.toPx()
    }
}

/** A 1dp line across the top edge, drawn over the content. */
fun Modifier.topHairline(color: Color = Line): Modifier = drawWithContent {
    drawContent()
    val stroke = 1.dp.toPx()
    drawLine(color, Offset(0f, stroke / 2), Offset(size.width, stroke / 2), stroke)
}

/** A 1dp line across the bottom edge, drawn over the content. */
fun Modifier.bottomHairline(color: Color = Line): Modifier = drawWithContent {
    drawContent()
    val stroke = 1.dp.toPx()
    drawLine(color, Offset(0f, size.height - stroke / 2), Offset(size.width, size.height - stroke / 2), stroke)
}
