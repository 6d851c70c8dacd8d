/*
 * Exposes every drawable, string, string array, plural and font resource as a name-keyed map
 * through extension properties on Res. Each map is built once, on the first read of its property,
 * by handing a fresh mutable map to a collector that fills it. The string, string array and plural
 * maps get nothing added, so their properties return empty maps.
 */
package co.bridador.streams.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

// One lazily built map per resource type, keyed by resource name.

// Res - Drawable
@InternalResourceApi
private val drawableResourcesMap: Map<String, DrawableResource> by lazy {
    mutableMapOf<String, DrawableResource>().apply {
        // The map is filled with bare names such as "bg_login", not with the "drawable:" prefixed
        // resource ids.
        _collectCommonMainDrawable0Resources(this)
    }
}

/**
 * Every read returns the same map instance, typed as read-only Map.
 */
@InternalResourceApi
@Suppress("UnusedReceiverParameter")
val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableResourcesMap

// Res - String
@InternalResourceApi
private val stringResourcesMap: Map<String, StringResource> by lazy {
    // Nothing is added, so allStringResources is always empty.
    mutableMapOf<String, StringResource>().apply {
        // no string resources
    }
}

@InternalResourceApi
@Suppress("UnusedReceiverParameter")
val Res.allStringResources: Map<String, StringResource>
    get() = stringResourcesMap

// Res - String Array
@InternalResourceApi
private val stringArrayResourcesMap: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>().apply {
        // no string array resources
    }
}

@InternalResourceApi
@Suppress("UnusedReceiverParameter")
val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = stringArrayResourcesMap

// Res - Plural Strings
@InternalResourceApi
private val pluralStringResourcesMap: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>().apply {
        // no plural string resources
    }
}

@InternalResourceApi
@Suppress("UnusedReceiverParameter")
val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringResourcesMap

// Res - Fonts
@InternalResourceApi
private val fontResourcesMap: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().apply {
        // Same pattern as drawables: keys are bare font names such as "barlow_bold".
        _collectCommonMainFont0Resources(this)
    }
}

@InternalResourceApi
@Suppress("UnusedReceiverParameter")
val Res.allFontResources: Map<String, FontResource>
    get() = fontResourcesMap
