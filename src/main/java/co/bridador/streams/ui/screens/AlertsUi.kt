package co.bridador.streams.ui.screens

/** The states the alerts UI can show. */
private enum class AlertsUi { SIGNED_OUT, NEEDS_PERMISSION, BLOCKED, OFF, ON }
