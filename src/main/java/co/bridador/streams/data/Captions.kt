package co.bridador.streams.data

/** Which caption language to turn on. */
object Captions {
    /** The [preferred] language when offered, else the first one offered; null when none is. */
    fun pick(langs: List<String>, preferred: String?): String? =
        preferred?.takeIf { it in langs } ?: langs.firstOrNull()
}
