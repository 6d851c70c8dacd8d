/*
 * Declares three drawables as lazy DrawableResource values and exposes each through an extension
 * property on Res.drawable. It also registers them by name for the allDrawableResources map.
 */
package co.bridador.streams.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

// Each drawable is created lazily on first access.
private const val MD = "composeResources/co.bridador.streams.resources/"
/**
 * The id "drawable:bg_home_wash" resolves through MD to
 * composeResources/co.bridador.streams.resources/drawable/bg_home_wash.webp, and an empty
 * qualifier set serves every configuration.
 */
private val bgHomeWashResource: DrawableResource by lazy { DrawableResource("drawable:bg_home_wash", setOf(ResourceItem(setOf(), "${MD}drawable/bg_home_wash.webp", -1, -1))) }
private val bgLoginResource: DrawableResource by lazy { DrawableResource("drawable:bg_login", setOf(ResourceItem(setOf(), "${MD}drawable/bg_login.webp", -1, -1))) }
private val logoWordmarkResource: DrawableResource by lazy { DrawableResource("drawable:logo_wordmark", setOf(ResourceItem(setOf(), "${MD}drawable/logo_wordmark.webp", -1, -1))) }

public val Res.drawable.bg_home_wash: DrawableResource
    get() = bgHomeWashResource

public val Res.drawable.bg_login: DrawableResource
    get() = bgLoginResource

public val Res.drawable.logo_wordmark: DrawableResource
    get() = logoWordmarkResource

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys drop the "drawable:" prefix that the ids carry.
  map.put("bg_home_wash", Res.drawable.bg_home_wash)
  map.put("bg_login", Res.drawable.bg_login)
  map.put("logo_wordmark", Res.drawable.logo_wordmark)
}
