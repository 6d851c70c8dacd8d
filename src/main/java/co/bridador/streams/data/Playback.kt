package co.bridador.streams.data

/** Seconds as a player clock: 215 becomes "3:35", and anything past an hour gets an hours place: 3905 becomes "1:05:05". */
fun clockLabel(seconds: Double): String {
    // Truncates toward zero, then clamps negatives, so 59.9 shows "0:59" and -3.7 shows "0:00".
    val total = seconds.toLong().coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    val ss = s.toString().padStart(2, '0')
    return if (h > 0) "$h:${m.toString().padStart(2, '0')}:$ss" else "$m:$ss"
}
