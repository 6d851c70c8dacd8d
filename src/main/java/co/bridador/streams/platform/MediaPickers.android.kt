package co.bridador.streams.platform

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The system picker for one video, through the GetContent activity-result contract. A pick comes
 * back as a [PickedVideo] whose `stage()` copies it into the app's cache and returns that file's
 * path; a cancelled pick reports nothing. Returns the action that opens the picker.
 */
@Composable
fun rememberVideoPicker(onPicked: (PickedVideo) -> Unit): () -> Unit {
  val context = LocalContext.current.applicationContext
  val callback = rememberUpdatedState(onPicked)
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
    uri ?: return@rememberLauncherForActivityResult
    val (name, size) = displayNameAndSize(context, uri, "video.mp4")
    callback.value(PickedVideo(name, size, stage = { stageToCache(context, uri, name) }))
  }
  return remember(launcher) { { launcher.launch("video/*") } }
}

/**
 * The system picker for one image, through the GetContent activity-result contract. A pick comes
 * back as a [PickedImage] whose `read()` loads its bytes; a cancelled pick reports nothing.
 * Returns the action that opens the picker.
 */
@Composable
fun rememberImagePicker(onPicked: (PickedImage) -> Unit): () -> Unit {
  val context = LocalContext.current.applicationContext
  val callback = rememberUpdatedState(onPicked)
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
    uri ?: return@rememberLauncherForActivityResult
    val (name, _) = displayNameAndSize(context, uri, "image.jpg")
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    callback.value(
      PickedImage(name, mime, read = {
        withContext(Dispatchers.IO) {
          context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("Couldn't open the picked image.")
        }
      }),
    )
  }
  return remember(launcher) { { launcher.launch("image/*") } }
}

/** The picked item's display name (or [fallback]) and its size in bytes when the provider knows it. */
private fun displayNameAndSize(context: Context, uri: Uri, fallback: String): Pair<String, Long?> {
  var name: String? = null
  var size: Long? = null
  runCatching {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
      ?.use { c ->
        if (c.moveToFirst()) {
          val n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
          val s = c.getColumnIndex(OpenableColumns.SIZE)
          if (n >= 0 && !c.isNull(n)) name = c.getString(n)
          if (s >= 0 && !c.isNull(s)) size = c.getLong(s)
        }
      }
  }
  return (name ?: uri.lastPathSegment?.substringAfterLast('/') ?: fallback) to size
}

/** Copies the picked content into a new file under the cache's `uploads` folder; returns its path. */
private suspend fun stageToCache(context: Context, uri: Uri, name: String): String = withContext(Dispatchers.IO) {
  val dir = File(context.cacheDir, "uploads").apply { mkdirs() }
  // The suffix keeps the file's extension; anything unusual in the name becomes "_".
  val file = File.createTempFile("upload-", "-" + name.replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(60), dir)
  val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Couldn't open the picked video.")
  input.use { src -> file.outputStream().use { dst -> src.copyTo(dst) } }
  file.absolutePath
}
