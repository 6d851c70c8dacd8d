package co.bridador.streams.platform

/**
 * Formats [epochMillis] as the device's local day, time and zone, via the JVM's `java.text`
 * with the default locale.
 */
internal fun formatLocalDateTime(epochMillis: Long): String {
  val date = java.util.Date(epochMillis)
  val day = java.text.SimpleDateFormat("EEE, MMM d", java.util.Locale.getDefault()).format(date)
  // SHORT style follows the locale's 12- or 24-hour convention.
  val time = java.text.DateFormat
    .getTimeInstance(java.text.DateFormat.SHORT, java.util.Locale.getDefault())
    .format(date)
  val zone = java.text.SimpleDateFormat("z", java.util.Locale.getDefault()).format(date)
  // Output looks like "Mon, Jan 5 · 3:04 PM PST". The middle dot separates day from time.
  return "$day \u00b7 $time $zone"
}

/** The device's local wall-clock time now, as "HH:mm:ss" on a 24-hour clock. */
fun clockHms(): String =
  java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.ROOT).format(java.util.Date())

/**
 * The device zone's offset from UTC in minutes at [epochMillis], daylight saving included, so
 * an instant on the other side of a change gets its own offset.
 */
fun utcOffsetMinutes(epochMillis: Long): Int =
  java.util.TimeZone.getDefault().getOffset(epochMillis) / 60_000
