/*
 * Roots every resource accessor: the nested objects are receivers for extension properties, and
 * both functions prefix a relative path with the package's resource directory.
 */
package co.bridador.streams.resources

import java.io.IOException
import java.net.URISyntaxException

import org.jetbrains.compose.resources.MissingResourceException
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {
  object drawable

  object font

  object string

  object plurals

  object array

  /**
   * For example, "font/hacked.ttf" becomes
   * composeResources/co.bridador.streams.resources/font/hacked.ttf.
   */
  suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/co.bridador.streams.resources/" + path)

  @Throws(IOException::class, URISyntaxException::class, MissingResourceException::class)
  fun getUri(path: String): String =
    getResourceUri("composeResources/co.bridador.streams.resources/" + path)
}
