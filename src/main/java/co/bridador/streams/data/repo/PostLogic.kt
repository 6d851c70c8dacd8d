package co.bridador.streams.data.repo

import co.bridador.streams.data.BlockSet
import co.bridador.streams.data.model.Poll
import co.bridador.streams.data.model.PollOption
import co.bridador.streams.data.model.Post
import kotlin.ranges.IntRange

/**
 * Pure helpers for the "posts" surface (no Android deps).
 */
object PostLogic {

    const val TEXT_MAX = 3000
    const val OPTION_MAX = 80
    const val POLL_MIN = 2
    const val POLL_MAX = 5

    // Punctuation that often trails a URL in prose, not part of it.
    private const val TRAIL = ".,;:!?)]}'\""
    private val URL = Regex("https?://[^\\s<>\"'`]+", RegexOption.IGNORE_CASE)

    /** Char ranges of http(s) links, conservative but covering what people
     *  actually type. */
    fun linkRanges(text: String): List<IntRange> =
        URL.findAll(text).mapNotNull {
            var end = it.range.last + 1
            outer@ while (end > it.range.first) {
                when (text[end - 1]) {
                    in TRAIL -> {
                        // A closing paren is kept when it balances one opened
                        // inside the URL (Wikipedia-style "(spinner)").
                        if (text[end - 1] == ')') {
                            val m = text.substring(it.range.first, end)
                            if (m.count { c -> c == '(' } >= m.count { c -> c == ')' })
                                break@outer
                        }
                        end--
                    }
                    else -> break@outer
                }
            }
            if (end - it.range.first > 8) it.range.first until end else null
        }.toList()

    /** Trimmed, non-empty options; each capped at [OPTION_MAX]. */
    fun cleanOptions(options: List<String>): List<String> =
        options.map { it.trim().replace('\n', ' ').take(OPTION_MAX) }.filter { it.isNotEmpty() }

    /** Client-side check of poll options. Null if there is no poll or it is valid. */
    fun pollProblem(options: List<String>): String? {
        val o = cleanOptions(options)
        // If nothing is left after cleaning, there is no poll, which is not an error.
        if (o.isEmpty()) return null
        if (o.size !in POLL_MIN..POLL_MAX) return "A poll needs 2 to 5 options."
        // Duplicates are compared after trimming and lowercasing, so "Yes" and " yes" clash.
        if (o.map { it.lowercase() }.toSet().size != o.size) return "Poll options must be different."
        return null
    }

    /** Hide posts whose author the block set hides. */
    fun visible(posts: List<Post>, blocks: BlockSet): List<Post> =
        if (blocks.isEmpty) posts else posts.filter {
            !blocks.hides(it.authorId, it.authorName)
        }

    /** Append a page, deduping by id. */
    fun merge(existing: List<Post>, page: List<Post>): List<Post> {
        val seen = existing.map { it.id }.toHashSet()
        // add() is false for an id already seen, which also drops repeats within the page.
        // Existing items are kept in order and never deduped.
        return existing + page.filter { seen.add(it.id) }
    }

    /** Optimistic like toggle: flip, bump, clamp at zero. */
    fun toggledLike(p: Post): Post =
        p.copy(
            liked = !p.liked,
            likeCount = (p.likeCount + if (p.liked) -1 else 1).coerceAtLeast(0),
        )

    fun replace(list: List<Post>, p: Post): List<Post> =
        list.map { if (it.id == p.id) p else it }

    /**
     * A null percent shows as "0%".
     */
    fun percentLabel(o: PollOption): String = "${o.percent ?: 0}%"

    fun votesLabel(poll: Poll): String = when {
        // Counts stay hidden until showResults. A null total reads as "0 votes".
        !poll.showResults -> "Vote to see results"
        (poll.totalVotes ?: 0) == 1 -> "1 vote"
        else -> "${poll.totalVotes ?: 0} votes"
    }
}
