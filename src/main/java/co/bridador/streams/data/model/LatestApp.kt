package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/** The newest app release the backend offers: its version and the APK's URL. */
@Serializable
data class LatestApp(
    val versionCode: Int = 0,
    val versionName: String = "",
    val url: String = "",
    val notes: String? = null,
)
