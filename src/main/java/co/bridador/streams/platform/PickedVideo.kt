package co.bridador.streams.platform

/** A picked clip awaiting upload. [stage] makes it available at a plain file path and returns
 *  that path. [size] is optional and may be unknown. */
class PickedVideo(
  val name: String,
  val size: Long?,
  val stage: suspend () -> String,
)
