/*
 * Generic load states: with out T, the Nothing-typed Failed, Loading and Missing fit any
 * Loaded<T>.
 */
package co.bridador.streams.ui.screens

interface Loaded<out T> {
    data class Failed(val message: String) : Loaded<Nothing>

    data object Loading : Loaded<Nothing>

    data object Missing : Loaded<Nothing>

    data class Ready<T>(val data: T) : Loaded<T>
}
