package co.bridador.streams.data

import co.bridador.streams.AndroidGraph
import co.bridador.streams.SleeplessApp
import co.bridador.streams.Stand
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer through the repository AndroidGraph builds, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val repo get() = SleeplessApp.repo

    private fun failure(call: suspend () -> Any?): Throwable = runBlocking { runCatching { call() } }.exceptionOrNull()!!

    /** Signing in keeps the token in the vault, and the media client (AuthHttp) sends it as bearer. */
    @Test fun tokenInVaultAndSentByMediaClient() = runBlocking<Unit> {
        Stand.signIn("alice@stream.test", "alice-pass-1")
        assertFalse(AndroidGraph.vault.token.first().isNullOrBlank())
        val me = Request.Builder().url(Stand.baseUrl + "/api/mobile/v1/me").build()
        AuthHttp.client(AndroidGraph.session).newCall(me).execute().use { assertEquals(200, it.code) }
    }

    /** The error rules the repository branches on: an app-level code, an app-level 404 (with a code)
     *  against a route the server lacks (404 without one), and a signed-out call. */
    @Test fun errorContract() {
        Stand.signIn("alice@stream.test", "alice-pass-1")
        val name = "tA dup ${System.nanoTime()}"
        val list = runBlocking { repo.createWatchList(name)!! }
        val dup = failure { repo.createWatchList(" $name ") }
        runBlocking { repo.deleteWatchList(list.id) }
        assertEquals("duplicate_name", ApiErrors.code(dup))
        assertEquals("You already have a list with that name.", ApiErrors.message(dup))
        val gone = failure { repo.watchList(Int.MAX_VALUE) }
        assertTrue(ApiErrors.isNotFound(gone) && !ApiErrors.isRouteMissing(gone))
        runBlocking {
            repo.setBaseUrl(Stand.baseUrl + "/no-such-prefix")
            try { assertNull(repo.trending()) } finally { repo.setBaseUrl(Stand.baseUrl) }
            repo.logout()
            assertNull(AndroidGraph.vault.token.first())
        }
        val out = failure { repo.me() }
        assertEquals(401, ApiErrors.status(out))
        assertEquals("Your session expired. Sign in again.", ApiErrors.message(out))
    }
}
