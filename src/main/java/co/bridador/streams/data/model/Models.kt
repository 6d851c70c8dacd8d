package co.bridador.streams.data.model

/** Render a machine AI value into UI copy: "AI-generated" / "AI-edited", or null for any other value (absent / unknown). */
fun aiLabel(value: String?): String? = when (value) {
    "generated" -> "AI-generated"
    "edited" -> "AI-edited"
    else -> null
}
