package co.bridador.streams.data.model

/** The channels, topics and streamers the directory can be browsed by. */
data class Directory(
    val channels: List<Channel>,
    val topics: List<Topic>,
    val streamers: List<Streamer>,
)
