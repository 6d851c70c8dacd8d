package co.bridador.streams.notify

/**
 * Where an alert row leads when tapped.
 *
 *  - [Video] — a video, by id
 *  - [Post] — a post, by id
 *  - [Inbox] — the inbox
 *  - [ChannelId] — a channel, by numeric id
 *  - [ChannelLoc] — a channel, by its location string
 */
sealed interface AlertTarget {
  /**
   * The channel has two target forms: ChannelId takes a numeric id, ChannelLoc a location string.
   */
  data class Video(val id: Int) : AlertTarget
  data class Post(val id: Int) : AlertTarget

  data object Inbox : AlertTarget
  data class ChannelId(val id: Int) : AlertTarget
  data class ChannelLoc(val loc: String) : AlertTarget
}
