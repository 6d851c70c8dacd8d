package co.bridador.streams.data

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/**
 * The authenticated OkHttp client for media (player, Shorts, artwork): it sends the same bearer
 * token as the API client, and one client is shared by the whole process.
 */
object AuthHttp {
    @Volatile private var shared: OkHttpClient? = null

    fun client(session: SessionStore): OkHttpClient =
        shared ?: synchronized(this) {
            shared ?: OkHttpClient.Builder()
                .addInterceptor { chain ->
                    // OkHttp calls this on its own threads, so blocking for the stored token is safe.
                    val token = session.cachedToken ?: runBlocking { session.currentToken() }
                    val request = chain.request()
                    chain.proceed(
                        if (token.isNullOrBlank()) request
                        else request.newBuilder().header("Authorization", "Bearer $token").build()
                    )
                }
                .build()
                .also { shared = it }
        }
}
