/*
 * Serializable watch list summary; count defaults to zero, and updatedAt and thumbUrl default to
 * null.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WatchList(
    val id: Int,
    val name: String,
    val count: Int = 0,
    val updatedAt: String? = null,
    
    val thumbUrl: String? = null 
){
    /**
     * Trims and ignores case, so " watch later " also matches.
     */
    fun isDefault(): Boolean {
        return name.trim().equals("Watch Later", ignoreCase = true) // only “Watch Later” counts as special
    }
}
