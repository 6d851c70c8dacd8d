package co.bridador.streams.data.api

/** A staged video for upload: a plain file [path], the [name] sent as its file name, and its
 *  [size] in bytes when known. */
data class UploadFile(val path: String, val name: String, val size: Long?)
