package co.bridador.streams.data.repo

import co.bridador.streams.data.api.SleeplessApi
import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.model.Directory
import co.bridador.streams.data.model.Streamer
import co.bridador.streams.data.model.Topic
import co.bridador.streams.data.model.Video
import co.bridador.streams.platform.epochMillis

class SleeplessRepository(private val api: SleeplessApi) {

    private var dirCached: Directory? = null; private var dirAt: Long = 0

    /** Build the directory from the public + account channel data, cached for a minute unless forced. */
    suspend fun directory(force: Boolean): Directory {
        val now = epochMillis()
        // The cached directory is reused when under 60 seconds old, unless force is set.
        dirCached?.takeIf { !force && now - dirAt < 60_000 }?.let { return it }

        val chans = channels()
        // A failed public lookup becomes an empty map, so the directory still builds from the
        // account channels alone.
        val ci = runCatching { api.publicChannels().results }.getOrDefault(emptyList()).associateBy { it.id }
        val topicNames = runCatching { api.publicTopics().results }.getOrDefault(emptyList())
            .associate { it.id to it.name }
        val chanById = chans.associateBy { it.id }

        val allVideos = runCatching { api.publicVideos().results }.getOrDefault(emptyList())
            .filter { chanById.containsKey(it.channelID) }
        val live = chans.sortedWith(compareByDescending<Channel> { it.liveStatus }.thenBy { it.name })
            .map { it.copy(image = absolute(it.image) ?: it.image) }

        val forYou = mutableMapOf<Int, Pair<MutableList<Channel>, MutableList<Video>>>()
        // Channels with no public record or no topic are left out of every topic.
        live.forEach { c -> ci[c.id]?.topic?.let { forYou.getOrPut(it) { mutableListOf<Channel>() to mutableListOf<Video>() }.first.add(c) } }
        // Sorting before grouping keeps each topic's videos newest first.
        allVideos.sortedByDescending { it.videoDate }.forEach { v ->
            v.topic?.let {
                forYou.getOrPut(it) { mutableListOf<Channel>() to mutableListOf<Video>() }.second.add(
                    Video(v.id, v.channelID, chanById[v.channelID]?.name, v.videoName, views = v.views,
                        length = v.length, videoDate = v.videoDate,
                        ageRestricted = chanById[v.channelID]?.ageRestricted ?: false, owningUser = v.owningUser)
                )
            }
        }
        // Topics whose id has no known name are dropped.
        val forYouList = forYou.mapNotNull { (id, p) ->
            topicNames[id]?.let { Topic(id, it, p.first, p.second) }
        }.sortedBy { it.name }

        // Channels with no owner id are left out, so the non-null assertion holds.
        val owners = live.filter { it.ownerId != null }.groupBy { it.ownerId!! }
        val creators = owners.map { (ownerId, chansForOwner) ->
            val ownerInfo = chansForOwner.firstNotNullOfOrNull { ci[it.id] }
            val name = chansForOwner.first().ownerName ?: ownerInfo?.owningUsername ?: "Streamer"
            val img = ownerInfo?.owningUserImage?.takeIf { it.isNotBlank() }
                ?.let { absolute("images/$it") }
            Streamer(ownerId, name, img, chansForOwner)
        }.sortedWith(
            compareByDescending<Streamer> { it.channels.maxOfOrNull { c -> c.streamCount ?: 0 } ?: 0 }
                .thenBy { it.name }
        )

        val d = Directory(live, forYouList, creators)
        // The timestamp is taken before the fetches, so the cache minute also counts the build
        // time.
        dirCached = d; dirAt = now
        return d
    }

}
