/*
 * Shows a modal over age-restricted content: a scrim covering the screen with a centred card
 * holding a label, a title, an explanation and two full-width buttons. It keeps no state; the
 * caller owns visibility and decides what confirming and declining do.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import co.bridador.streams.ui.theme.Amber
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextSec
import co.bridador.streams.ui.theme.brandCard

/**
 * The 18+ gate over an age-restricted channel or video. While [visible] it covers the screen and
 * takes every touch; [onConfirm] is the viewer saying they are 18 or older, [onDecline] leaves.
 */
@Composable
fun AgeGateOverlay(visible: Boolean, onConfirm: () -> Unit, onDecline: () -> Unit) {
    // Returning early composes nothing, so a hidden gate neither draws nor catches touches.
    if (!visible) return
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xF2000002))
            // Swallows taps so nothing under the gate can be reached.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        // The padding before brandCard insets the card from the screen edges; the padding after it
        // insets the content within the card's background.
        Column(
            Modifier
                .padding(24.dp)
                .fillMaxWidth()
                .brandCard()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Kicker("18+", color = Amber)
            Spacer(Modifier.height(10.dp))
            Text(
                "Age-restricted content",
                color = TextHi,
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "This is marked for adults only. Confirm you are 18 or older to continue.",
                color = TextSec,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(18.dp))
            // The callbacks are passed straight through, and the gate stays up until the caller
            // sets visible to false.
            PrimaryButton(text = "I'm 18 or older", onClick = onConfirm, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            // This button only calls onDecline; leaving the screen is up to the caller.
            SecondaryButton(text = "Go back", onClick = onDecline, modifier = Modifier.fillMaxWidth())
        }
    }
}
