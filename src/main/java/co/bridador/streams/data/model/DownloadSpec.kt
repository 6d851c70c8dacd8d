package co.bridador.streams.data.model

/** Everything required to enqueue one download. */
data class DownloadSpec(
    val meta: DownloadMeta,
    val url: String,
    val isHls: Boolean,
    val height: Int?,
    val thumbUrl: String?,
    val captionUrls: List<Triple<String, String, String>> = emptyList(),
)
