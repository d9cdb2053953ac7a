package com.android.tools.sherlock.common.perfetto.control

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackConfig
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackKind

/**
 * What one track-targeting viewer command acts on.
 *
 * Each field narrows the tracks the command can act on. Set the fields to say what you know; leave
 * the rest unset. Together the set fields must identify one track, or `all` to act on every track
 * they match.
 *
 * @property kind The track kind that you accept. Leave it unset to accept any kind.
 * @property traceProcessorTrackId A trace processor track ID that the track has as its data.
 * @property utid The thread that the track has as its data.
 * @property upid The process that the track has as its data.
 * @property cpus The CPUs that the track has as its data.
 * @property all Act on every track that the selector matches.
 */
data class TrackSelector(
    val kind: TrackKind? = null,
    val traceProcessorTrackId: Long? = null,
    val utid: Long? = null,
    val upid: Long? = null,
    val cpus: List<Int> = emptyList(),
    val all: Boolean = false,
) {
    /** Returns one condition per data-targeting field that is set. */
    private fun getConditions(): List<(TrackInfo) -> Boolean> =
        listOfNotNull(
            traceProcessorTrackId?.let { id -> { track: TrackInfo -> id in track.traceProcessorTrackIds } },
            utid?.let { id -> { track: TrackInfo -> id == track.utid } },
            upid?.let { id -> { track: TrackInfo -> id == track.upid } },
            cpus.takeIf { it.isNotEmpty() }?.let { cpus -> { track: TrackInfo -> track.cpus.containsAll(cpus) } },
        )

    /** Indicates whether this selector has neither a kind nor any data-targeting field set. */
    internal fun isEmpty(): Boolean = kind == null && getConditions().isEmpty()

    /** Returns labels for the data-targeting fields that are set. */
    private fun getData(): List<String> =
        labelData(
            listOfNotNull(traceProcessorTrackId),
            utid,
            upid,
            cpus,
        )

    /** Returns a description for the user message. */
    internal fun getDescription(): String = (listOfNotNull(kind?.let { "kind $it" }) + getData()).joinToString()

    /** Resolves the selector to the ids of the tracks it selects, or reports a problem. */
    internal fun resolve(
        config: TrackConfig,
        trackInfo: (String) -> TrackInfo,
        request: TrackRequest,
        report: (TraceViewChangeProblem) -> Unit,
    ): List<String> {
        // With no data fields set, the list is empty and every track passes the all() check below.
        val conditions = getConditions()

        // The tracks that match the selector.
        val withData = config.getAllElements().map { trackInfo(it.id) }.filter { track -> conditions.all { it(track) } }
        // The kind filter runs after the data filter so that withData still holds the data matches
        // of other kinds for the not-found message.
        val candidates = if (kind == null) withData else withData.filter { it.kind == kind }
        if (candidates.isEmpty()) {
            // List tracks of other kinds only if the selector names both a kind and data.
            val tracksOfOtherKinds = if ((kind != null) && getData().isNotEmpty()) withData else emptyList()
            report(TraceViewChangeProblem.TrackNotFound(selector = this, request = request, tracksOfOtherKinds = tracksOfOtherKinds))
            return emptyList()
        }

        // This is a set because the ancestor check below looks up each ancestor id.
        val candidateIds = candidates.mapTo(HashSet()) { it.id }

        // Skip candidates nested under another candidate.
        if (all) {
            // Keep only the topmost matches: a candidate is dropped when any of its ancestors is
            // also a candidate. For example, a group A and its child B both matching returns just
            // A.
            return candidates.map { it.id }.filter { id -> config.getAncestorIds(id).none { it in candidateIds } }
        }
        // A lone candidate is returned whether or not it has ancestors, since there is nothing to
        // choose between.
        if (candidates.size == 1) {
            return listOf(candidates.single().id)
        }

        // The one candidate that contains all the others, if there is one.
        val ancestor = candidates.singleOrNull { ancestor -> candidates.all { it.id == ancestor.id || ancestor.id in config.getAncestorIds(it.id) } }
        // The ancestor wins only when it contains every other candidate and all candidates share
        // one kind. If candidates mix kinds, the match is reported as ambiguous even when one
        // contains the rest.
        return if (ancestor != null && isOneKind(candidates)) {
            listOf(ancestor.id)
        } else {
            report(TraceViewChangeProblem.TrackAmbiguous(selector = this, request = request, matches = candidates))
            emptyList()
        }
    }

    /** Returns a problem message that explains the track was not found. */
    internal fun notFoundMessage(tracksOfOtherKinds: List<TrackInfo>, outcome: String): String =
        if (tracksOfOtherKinds.isEmpty()) {
            "No viewer track has ${getDescription()}, so $outcome."
        } else {
            // These tracks already match the selector's data, so only their kind label is shown.
            val other =
                listTracks(tracksOfOtherKinds) { listOfNotNull(it.getKindLabel()) }
            "No $kind track has ${getData().joinToString()}, so $outcome. Tracks with it: $other."
        }

    /** Returns a problem message that explains the track was ambiguous. */
    internal fun ambiguityMessage(candidates: List<TrackInfo>, outcome: String): String {
        // Get the labels for the candidates.
        val allLabels = candidates.associate { it.id to listOfNotNull(it.getKindLabel()) + it.getDataLabels() }

        // Find the labels that all candidates share.
        val sharedLabels = allLabels.values.map { it.toSet() }.reduce { common, values -> common intersect values }

        // Trim the shared labels.
        val labels = allLabels.mapValues { it.value - sharedLabels }
        // The labels map has an entry for every candidate id, so the lookup finds each one.
        val other = listTracks(candidates) { labels.getValue(it.id) }

        // Every candidate's labels were all shared, so after trimming no kind or data label
        // separates any two of them.
        return if (labels.values.all { it.isEmpty() }) {
            // No label tells the candidates apart.
            "${getDescription()} matches ${candidates.size} tracks that no " +
                "field tells apart, so $outcome: $other. To act on all of them, set all."
        } else {
            // Suggest the kind only when it is unset and would actually split the candidates.
            val fieldToAdd = if (kind == null && !isOneKind(candidates)) "the kind or another field" else "another field"
            "${getDescription()} matches ${candidates.size} tracks, so $outcome: $other; give " +
                "$fieldToAdd to pick one, or set all to act on every match."
        }
    }

    private companion object {
        /** The most tracks that we list by name in a problem message before we abbreviate the list. */
        @Deprecated(message = "The actual maximum is few tens.")
        const val MAX_LISTED_TRACKS = 5

        /** Returns the labels for data-targeting fields that are set. */
        fun labelData(trackIds: List<Long>, utid: Long?, upid: Long?, cpus: List<Int>): List<String> =
            listOfNotNull(
                trackIds.firstOrNull()?.let { id ->
                    if (trackIds.size == 1) {
                        "trace processor track $id"
                    } else {
                        "trace processor track $id (+${trackIds.size - 1} more)"
                    }
                },
                utid?.let { "utid $it" },
                upid?.let { "upid $it" },
                if (cpus.isNotEmpty()) "cpus $cpus" else null,
            )

        /** Returns the track data labels for a track in the hierarchy. */
        fun TrackInfo.getDataLabels(): List<String> = labelData(traceProcessorTrackIds, utid, upid, cpus)

        /** Returns a label for the kind if the kind is identifiable. */
        fun TrackInfo.getKindLabel(): String? = "kind $kind".takeUnless { kind == TrackKind.UNKNOWN }

        /** Indicates whether several tracks all share the same kind. */
        fun isOneKind(tracks: List<TrackInfo>): Boolean = tracks.all { it.kind == tracks.first().kind }

        /** Formats tracks as `name (group): label, label` joined by `;`, naming at most 5 tracks. */
        fun listTracks(tracks: List<TrackInfo>, labels: (TrackInfo) -> List<String>): String {
            // A hierarchy path of ["A", "B"] adds " (A > B)" after the name. An empty path adds
            // nothing.
            val listed =
                tracks.take(MAX_LISTED_TRACKS).joinToString("; ") { track ->
                    val group =
                        if (track.hierarchyPath.isEmpty()) {
                            ""
                        } else {
                            " (${track.hierarchyPath.joinToString(" > ")})"
                        }
                    // The list can be empty, for example when every label was shared and trimmed,
                    // and then only the name and group are shown.
                    val label = labels(track)

                    if (label.isEmpty()) {
                        "${track.name}$group"
                    } else {
                        "${track.name}$group: ${label.joinToString()}"
                    }
                }

            // With 7 tracks, the first 5 are named and "; …" follows.
            return if (tracks.size > MAX_LISTED_TRACKS) "$listed; …" else listed
        }
    }
}
