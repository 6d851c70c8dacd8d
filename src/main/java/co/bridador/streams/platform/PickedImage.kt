package co.bridador.streams.platform

/** A picked/pasted image awaiting upload: a display name, the MIME type, and the raw bytes
 *  loaded on demand through [read]. */
class PickedImage(val name: String, val mime: String, val read: suspend () -> ByteArray)
