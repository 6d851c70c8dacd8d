/*
 * Drives the app under Robolectric as a signed-in user: it taps each bottom-bar tab and waits for
 * text that only that screen shows, then opens a streamer from the side drawer. The compose rule
 * is empty, so it finds the content of the activity that ActivityScenario launches. Sign-in runs
 * before launch, so the activity starts with the session already set.
 */
package co.bridador.streams

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The root shell's bottom bar, drawer and argument routes. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Requiring Role.Tab keeps a label from matching some other node with the same exact text.
     */
    private fun tab(label: String) = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /**
     * Polling with fetchSemanticsNodes never fails on zero matches; waitUntil throws only once 15
     * s pass.
     */
    private fun waitFor(m: SemanticsMatcher) =
        compose.waitUntil(timeoutMillis = 15_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    /** Each bottom-bar tab opens its screen; the drawer opens and its streamer entry opens streamer/{id}. */
    @Test fun tabsAndDrawer() {
        Stand.signIn("alice@stream.test", "alice-pass-1")
        ActivityScenario.launch(MainActivity::class.java).use {
            Stand.waitForText(compose, "Late-night lo-fi radio")
            // Shorts accepts an empty-state text or a Like/Unlike button, since either can show
            // depending on whether the backend has any Shorts.
            listOf(
                "SHORTS" to (hasText("No Shorts yet") or hasContentDescription("Like") or hasContentDescription("Unlike")),
                "SUBS" to hasText("SUBSCRIPTIONS"),
                "UPLOAD" to hasText("You don't own any channels yet"),
                "ALERTS" to hasText("INBOX"),
                "YOU" to hasText("Everything you've watched", substring = true),
                "HOME" to hasText("Late-night lo-fi radio", substring = true),
            ).forEach { (label, shows) ->
                compose.onNode(tab(label)).performClick()
                waitFor(shows)
            }
            // Both the header and the streamer's content must appear, so the streamer/{id} route
            // has loaded its data, not just navigated.
            Stand.openFromDrawer(compose, "bob")
            waitFor(hasText("STREAMER"))
            waitFor(hasText("Pixel Night"))
        }
    }
}
