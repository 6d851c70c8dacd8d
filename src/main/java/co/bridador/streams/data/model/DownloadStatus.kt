package co.bridador.streams.data.model

/** State of a download. */
enum class DownloadStatus { Queued, Downloading, Paused, WaitingForWifi, WaitingForNetwork, Done, Failed }
