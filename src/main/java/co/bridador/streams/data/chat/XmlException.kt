package co.bridador.streams.data.chat

/** A chat response that is not well-formed XML. */
class XmlException(message: String, cause: Throwable? = null) : Exception(message, cause)
