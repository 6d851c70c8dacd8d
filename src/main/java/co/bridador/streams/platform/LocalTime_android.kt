package co.bridador.streams.platform

/**
 * Formats [epochMillis] as the device's local day, time and zone, via the JVM's `java.text`
 * with the default locale.
 */
internal actual fun formatLocalDateTime(epochMillis: Long): String {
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
