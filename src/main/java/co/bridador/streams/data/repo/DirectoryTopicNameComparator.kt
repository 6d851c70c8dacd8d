/*
 * Sorts topics by name, ignoring case; Locale.ROOT keeps the order the same on every device
 * locale.
 */
package co.bridador.streams.data.repo

import co.bridador.streams.data.model.Topic
import java.util.Locale

class DirectoryTopicNameComparator : Comparator<Any?> {
	override fun compare(a: Any?, b: Any?): Int {
		return compareValues(
			(a as Topic).name
				.lowercase(
					Locale.ROOT
				),
			(b as Topic).name
				.lowercase(
					Locale.ROOT
				)
		)
	}
}
