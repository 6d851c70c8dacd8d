package co.bridador.streams.data

/** The playback speeds we offer. */
object PlaybackSpeeds {
    val all = listOf(0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

    /** Shown in the player. 1 means "Normal" so the off state reads like a setting, not a number. */
    fun label(speed: Float): String {
        if (speed == 1.0f) return "Normal"
        // Rounding to hundredths avoids float noise: 1.5f gives c=150, frac "50" trimmed to "5",
        // so "1.5×"; 2.0f gives "2×".
        val c = speed.times(100).let { kotlin.math.round(it).toInt() }
        val whole = c / 100
        val frac = (c % 100).toString().padStart(2, '0').trimEnd('0')
        return (if (frac.isEmpty()) "$whole" else "$whole.$frac") + "×"
    }
}
