/*
 * Builds Ktor clients that share one lenient Json setup. Each client gets JSON content negotiation
 * and a timeout plugin with no defaults. Each also gets a plugin that adds a bearer token from the
 * session, and a validator that throws ApiHttpException for any non-2xx status. The caller's extra
 * config runs last.
 */
package co.bridador.streams.data

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

object ApiClient {
    /**
     * Unknown fields are skipped and null or unknown enum values fall back to defaults. Nulls are
     * left out when encoding, and absent nullable fields decode as null.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
        encodeDefaults = true
        isLenient = true
    }

    fun create(
        engine: HttpClientEngine,
        session: SessionStore,
        extra: HttpClientConfig<*>.() -> Unit = {},
    ): HttpClient = HttpClient(engine) {
        // Turns off Ktor's default status check, so only the validator below throws on error
        // statuses.
        expectSuccess = false

        install(ContentNegotiation) { json(json) }
        // No default timeouts: a request that long-polls (the chat's BOSH) sets its own.
        install(HttpTimeout)

        install(bearer(session))

        HttpResponseValidator {
            validateResponse { response ->
                val code = response.status.value
                if (code !in 200..299) {
                    // If the body can't be read, the exception still carries the status and
                    // reason, with a null body.
                    val body = runCatching { response.bodyAsText() }.getOrNull()
                    throw ApiHttpException(code, response.status.description, body)
                }
            }
        }

        // Runs after the defaults, so callers can add plugins or override them.
        extra()
    }

    fun bearer(session: SessionStore): ClientPlugin<Unit> =
        createClientPlugin("SleeplessBearer") {
            onRequest { request, _ ->
                val token = session.cachedToken ?: session.currentToken()
                if (!token.isNullOrBlank()) {
                    request.headers[HttpHeaders.Authorization] = "Bearer $token"
                }
            }
        }
}
