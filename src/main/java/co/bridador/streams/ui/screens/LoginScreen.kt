/*
 * Shows the email and password sign-in form over background art, along with a QR-code sign-in path
 * and links to the terms and the community guidelines. LoginScreen owns the form state as
 * MutableState objects and passes those same objects to the suspend helpers submitLogin and
 * signInWithQr, which run in the screen's coroutine scope. Each path sets busy and clears the
 * error before it launches. The helper then clears busy and either calls onLoggedIn or writes a
 * message that the form shows under the fields. The site URL field starts from the repository's
 * stored base URL and is written back only when it is not blank at submit time.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.DeepLink
import co.bridador.streams.platform.rememberQrScanner
import co.bridador.streams.resources.bg_login
import co.bridador.streams.resources.logo_wordmark
import co.bridador.streams.resources.Res
import co.bridador.streams.ui.theme.amber
import co.bridador.streams.ui.theme.ink
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.textMut
import co.bridador.streams.ui.theme.buttonRadius
import co.bridador.streams.ui.theme.brandCard
import co.bridador.streams.ui.theme.enterFadeUp

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.painterResource

/**
 * Composes the whole screen; onLoggedIn is called only after a repository login call returns
 * without throwing.
 */
@Composable
fun LoginScreen(
    repo: SleeplessRepository,
    onLoggedIn: () -> Unit,
) {
    // `remember` keeps these values across recompositions only. They reset when the screen leaves
    // composition.
    // The states themselves go to the sign-in helpers below, which set busy and error.
    val emailState = remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    val baseState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // The delegated vars and the State objects share the same storage, so a write from a helper
    // through busyState or errorState recomposes this screen just as a local assignment does.
    var email by emailState
    var password by passwordState
    var base by baseState
    var busy by busyState
    var error by errorState
    val scope = rememberCoroutineScope()

    // Keyed on Unit, this runs once when the screen enters composition and fills the URL field
    // with the stored value; anything typed into that field before the call returns is
    // overwritten.
    LaunchedEffect(Unit) { base = repo.baseUrl() }

    // QR sign-in: a scanned applogin deep link carries a one-time code.
    val scanQr = rememberQrScanner(
        hint = "Scan the sign-in QR from the website (Settings → Mobile App)",
        onScanned = onScanned@{ text ->
            if (text == null) return@onScanned
            // A string that does not parse gives a null link, which then fails the scheme check
            // below, because null is not equal to the expected scheme.
            val link = DeepLink.parse(text)
            val code = link?.query?.get("code")
            // All three must hold: scheme sleeplessstreams, host applogin, and a code parameter
            // that is not blank. After this check the compiler treats link and code as non-null.
            if (link?.scheme != "sleeplessstreams" || link.host != "applogin" || code.isNullOrBlank()) {
                error = "That QR isn't a Sleepless Streams sign-in code."
                return@onScanned
            }
            // busy is set before the coroutine starts, so the QR button is disabled at once and a
            // second scan cannot start a parallel claim.
            error = null; busy = true
            scope.launch {
                // The session is saved before `onLoggedIn()` is called, so the save has already
                // run when the callback fires. `busy` is reset on both outcomes; otherwise a
                // failed claim would leave it true and the QR button disabled.
                signInWithQr(repo, code, link, onLoggedIn, busyState, errorState)
            }
        },
    )

    Box(Modifier.fillMaxSize().background(ink)) {
        // Hero art — full bleed behind the form.
        Image(
            painter = painterResource(Res.drawable.bg_login),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // Scrim so the inputs + terms read cleanly over the art.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xB3000002),
                        Color(0xEB000002),
                        Color(0xF7000002),
                    ),
                ),
            ),
        )
        // imePadding with verticalScroll keeps the lower fields and buttons reachable by scrolling
        // while the keyboard covers part of the screen. The padding comes after the scroll
        // modifier, so it applies to the scrolled content.
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp)
                .enterFadeUp(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Full logo lockup (icon + wordmark).
            Image(
                painter = painterResource(Res.drawable.logo_wordmark),
                contentDescription = "Sleepless Streams",
                modifier = Modifier.fillMaxWidth(0.78f),
            )
            Spacer(Modifier.height(28.dp))

            // Auth card
            Column(
                Modifier
                    .fillMaxWidth()
                    .brandCard(fill = Color(0xE6070606))
                    .padding(18.dp),
            ) {
                Kicker("Sign in", color = amber)
                Spacer(Modifier.height(12.dp))

                OutlinedTextField(
                    email,
                    { email = it },
                    label = { Text("Email") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                    ),
                    shape = RoundedCornerShape(buttonRadius),
                    colors = brandFieldColors(),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    password,
                    { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                    shape = RoundedCornerShape(buttonRadius),
                    colors = brandFieldColors(),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                // Can be left blank: submitLogin only calls setBaseUrl for a non-blank value, so a
                // blank field keeps whatever base URL the repository already holds.
                OutlinedTextField(
                    base,
                    { base = it },
                    label = { Text("Site URL") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    shape = RoundedCornerShape(buttonRadius),
                    colors = brandFieldColors(),
                    modifier = Modifier.fillMaxWidth(),
                )

                // The error row and its spacer appear only while error is non-null; both sign-in
                // paths set it to null before they start.
                error?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = redBright, style = MaterialTheme.typography.bodyMedium)
                }

                Spacer(Modifier.height(18.dp))
                // Enabled once email and password each contain a non-whitespace character; the
                // site URL is not part of this check.
                PrimaryButton(
                    text = "Sign in",
                    enabled = email.isNotBlank() && password.isNotBlank(),
                    loading = busy,
                    onClick = {
                        error = null; busy = true
                        scope.launch {
                            // `busy` is reset on both success and failure, so the button leaves
                            // its loading state either way.
                            submitLogin(repo, baseState, emailState, passwordState, onLoggedIn, busyState, errorState)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )

                // Scan-a-code sign-in.
                Spacer(Modifier.height(12.dp))
                // Disabled while busy, which covers both a password sign-in and a QR claim that
                // are still in flight.
                SecondaryButton(
                    text = "Sign in with QR",
                    icon = Icons.Filled.QrCodeScanner,
                    onClick = { scanQr() },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    "On the website: Settings → Mobile App → Show sign-in QR",
                    color = textMut,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )

                val uriHandler = LocalUriHandler.current
                Spacer(Modifier.height(14.dp))
                Text(
                    "By signing in you agree to the Terms of Service and Community Guidelines. " +
                        "There is zero tolerance for objectionable content or abusive users.",
                    color = textMut,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    // runCatching drops any exception thrown by openUri, for instance when no app
                    // can handle the link, so the tap simply does nothing.
                    TextButton(onClick = { runCatching { uriHandler.openUri("https://studio.example/terms/") } }) {
                        Text("Terms of Service")
                    }
                    // The guidelines address comes from a suspend repository call, so this tap
                    // launches a coroutine instead of opening a fixed address as the Terms button
                    // does.
                    TextButton(onClick = {
                        scope.launch { openCommunityGuidelines(repo, uriHandler) }
                    }) {
                        Text("Community Guidelines")
                    }
                }
            }
        }
    }
}

/**
 * Reads base, email and password from the State objects when the coroutine runs, so it uses the
 * values from the moment of the click. Any exception from the repository calls lands in onFailure
 * instead of escaping.
 */
private suspend fun submitLogin(
    repo: SleeplessRepository,
    base: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    onLoggedIn: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) = runCatching {
    // Stored before login is called, so a login that reads the repository's base URL sees the
    // value typed in the form.
    if (base.value.isNotBlank()) repo.setBaseUrl(base.value)
    // The email is trimmed of surrounding whitespace, while the password is sent exactly as typed,
    // so leading or trailing spaces stay part of it.
    repo.login(email.value.trim(), password.value)
}
    .onSuccess { busy.value = false; onLoggedIn() }
    .onFailure {
        busy.value = false
        // Statuses 400, 401 and 403 all map to the same credentials message. Any other status, for
        // example 500, uses ApiErrors.message with "Sign-in failed." as the fallback text.
        error.value = if (ApiErrors.status(it) in listOf(400, 401, 403)) {
            "That email and password don't match."
        } else {
            ApiErrors.message(it, "Sign-in failed.")
        }
    }

/**
 * Follows the same shape as submitLogin: busy is cleared on both outcomes and onLoggedIn runs only
 * on success. The host query parameter of the scanned link is passed along with the code.
 */
private suspend fun signInWithQr(
    repo: SleeplessRepository,
    code: String,
    link: DeepLink,
    onLoggedIn: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) = runCatching { repo.loginWithQr(code, link.query["host"]) }
    .onSuccess { busy.value = false; onLoggedIn() }
    .onFailure {
        busy.value = false
        // Status 410 gets the expired-code message. Any other failure shows the exception's own
        // message, or "QR sign-in failed" when it has none.
        error.value = if (ApiErrors.status(it) == 410) "That QR expired — get a fresh one on the website and scan again."
        else it.message ?: "QR sign-in failed"
    }

/**
 * Returns without doing anything when communityUrl yields null. Otherwise it opens the guidelines
 * address and drops any exception from openUri, as the Terms button does.
 */
internal suspend fun openCommunityGuidelines(repo: SleeplessRepository, uri: UriHandler) {
    val url = repo.communityUrl { it.guidelinesUrl } ?: return
    runCatching { uri.openUri(url) }
}
