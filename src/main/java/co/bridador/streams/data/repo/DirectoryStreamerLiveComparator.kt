/*
 * Sorts streamers live first: the arguments are swapped, so a true isLive, which compares above
 * false, comes first.
 */
package co.bridador.streams.data.repo

import co.bridador.streams.data.model.Streamer

// Live streamers before offline ones.
class DirectoryStreamerLiveComparator : Comparator<Any?> {
	override fun compare(a: Any?, b: Any?): Int {
		return compareValues(
			(b as Streamer).isLive,
			(a as Streamer).isLive
		)
	}
}
