package co.bridador.streams.ui.screens

/**
 * Every metric is a per-day series; desc states what each one counts.
 */
private enum class Metric(val label: String, val desc: String) {
    VIEWS("Views", "Video views per day"),
    WATCH("Watch time", "Estimated hours watched per day"),
    SUBS("Subscribers", "Gained (red) and lost (grey) per day"),
    LIVE("Live views", "Live stream views per day"),
}
