package co.bridador.streams.data

/** Joins API-relative paths onto the instance base URL. */
object Urls {
    /** An absolute URL ("scheme://…") is returned as it is; anything else is joined onto [base]
     *  with exactly one slash between them. */
    fun resolve(base: String, path: String): String =
        if (path.contains("://")) path else base.trimEnd('/') + "/" + path.trimStart('/')
}
