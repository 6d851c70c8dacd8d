package co.bridador.streams.data.repo

import co.bridador.streams.data.model.Channel

/**
 * Sort predicate for the directory: live channels before offline ones.
 */
class DirectoryChannelLiveComparator : Comparator<Any?> {
	override fun compare(a: Any?, b: Any?): Int {
		// Passing b before a reverses the order, so live (true) sorts before offline. A
		// non-Channel item throws.
		return compareValues(
			(b as Channel).isLive,
			(a as Channel).isLive
		)
	}
}
