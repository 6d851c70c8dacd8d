package co.bridador.streams.data.repo

/** One card-menu row. */
enum class CardItem { WATCH_LATER, SAVE_TO_LIST, UPVOTE, SHARE, DOWNLOAD, CHANNEL, STREAMER, TOPIC, SUBSCRIBE, REPORT }
