/*
 * Declares six fonts as lazy FontResource values and exposes each through an extension property on
 * Res.font. The collector copies all six into a caller's map for the allFontResources lookup. A
 * FontResource is built only when its property or the collector first reads it, and every later
 * read returns that same instance.
 */
package co.bridador.streams.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

// Each font is created lazily on first access.
private const val MD = "composeResources/co.bridador.streams.resources/"
/**
 * The id "font:barlow_bold" points at
 * composeResources/co.bridador.streams.resources/font/barlow_bold.ttf. MD must match the prefix
 * that Res uses in readBytes and getUri.
 */
private val barlowBoldResource: FontResource by lazy { FontResource("font:barlow_bold", setOf(ResourceItem(setOf(), "${MD}font/barlow_bold.ttf", -1, -1))) }
private val barlowMediumResource: FontResource by lazy { FontResource("font:barlow_medium", setOf(ResourceItem(setOf(), "${MD}font/barlow_medium.ttf", -1, -1))) }
private val barlowRegularResource: FontResource by lazy { FontResource("font:barlow_regular", setOf(ResourceItem(setOf(), "${MD}font/barlow_regular.ttf", -1, -1))) }
private val barlowSemiboldResource: FontResource by lazy { FontResource("font:barlow_semibold", setOf(ResourceItem(setOf(), "${MD}font/barlow_semibold.ttf", -1, -1))) }
private val hackedResource: FontResource by lazy { FontResource("font:hacked", setOf(ResourceItem(setOf(), "${MD}font/hacked.ttf", -1, -1))) }
private val ibmPlexMonoMediumResource: FontResource by lazy { FontResource("font:ibm_plex_mono_medium", setOf(ResourceItem(setOf(), "${MD}font/ibm_plex_mono_medium.ttf", -1, -1))) }

public val Res.font.barlow_bold: FontResource
    get() = barlowBoldResource

public val Res.font.barlow_medium: FontResource
    get() = barlowMediumResource

public val Res.font.barlow_regular: FontResource
    get() = barlowRegularResource

public val Res.font.barlow_semibold: FontResource
    get() = barlowSemiboldResource

public val Res.font.hacked: FontResource
    get() = hackedResource

public val Res.font.ibm_plex_mono_medium: FontResource
    get() = ibmPlexMonoMediumResource

/**
 * Reading each property here forces all six lazy values to be built, and put overwrites any entry
 * already stored under the same key.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // The key is the bare name, so "barlow_bold" maps to the resource with id "font:barlow_bold".
  map.put("barlow_bold", Res.font.barlow_bold)
  map.put("barlow_medium", Res.font.barlow_medium)
  map.put("barlow_regular", Res.font.barlow_regular)
  map.put("barlow_semibold", Res.font.barlow_semibold)
  map.put("hacked", Res.font.hacked)
  map.put("ibm_plex_mono_medium", Res.font.ibm_plex_mono_medium)
}
