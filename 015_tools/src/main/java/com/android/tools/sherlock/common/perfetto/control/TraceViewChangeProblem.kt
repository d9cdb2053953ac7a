package com.android.tools.sherlock.common.perfetto.control

import com.android.tools.sherlock.common.system.perfetto.TimeSpan

/**
 * One thing about a request that was not carried out, or was carried out differently than
 * asked. Each has a [description] the model can act on.
 */
sealed interface TraceViewChangeProblem {
  /**
   * Text shown to the model, so it should say what happened and what to do next.
   */
  val description: String

  /** Nothing matched [selector]. */
  data class TrackNotFound(
    val selector: TrackSelector,
    val request: TrackRequest,
    val tracksOfOtherKinds: List<TrackInfo> = emptyList(),
  ) : TraceViewChangeProblem {
    /**
     * Built on each read rather than stored. The selector writes the text, and request.outcome
     * says what was done instead.
     */
    override val description: String
      get() = selector.notFoundMessage(tracksOfOtherKinds, request.outcome)
  }

  /** More than one track matched [selector]. */
  data class TrackAmbiguous(
    val selector: TrackSelector,
    val request: TrackRequest,
    val matches: List<TrackInfo>,
  ) : TraceViewChangeProblem {
    override val description: String
      get() = selector.ambiguityMessage(matches, request.outcome)
  }

  /** UNPIN selected tracks that are not pinned. */
  data class TrackNotPinned(
    val selector: TrackSelector,
    val tracks: List<TrackInfo>,
  ) : TraceViewChangeProblem {
    /**
     * Each track is shown as its hierarchy path plus its name, joined by " > ". For example, path
     * ["Process 1"] and name "main" give "Process 1 > main". Several tracks are comma-separated,
     * and the verb agrees with tracks.size.
     */
    override val description: String
      get() = "${selector.getDescription()} names " +
        tracks.joinToString { (it.hierarchyPath + it.name).joinToString(" > ") } +
        ", which ${if (tracks.size == 1) "isn't" else "aren't"} pinned, so " +
        "${TrackRequest.UNPIN.outcome}."
  }

  /**
   * A pin selection would leave more tracks pinned than [max], so no track was pinned.
   */
  data class TooManyPins(val max: Int, val pinnedAfter: Int, val pinnedBefore: Int) :
    TraceViewChangeProblem {
    override val description: String
      get() {
        val why =
          "No track was pinned: you can leave at most $max tracks pinned, and this would leave " +
            "$pinnedAfter"
        // With nothing pinned before, the only option is to pin fewer, so the unpin hint appears
        // only when pinnedBefore > 0. For example, max 5, pinnedBefore 3 and pinnedAfter 7 reads
        // "...would leave 7 (3 already pinned)...".
        return if (pinnedBefore == 0) {
          "$why. The user can pin more by hand; ask which ones to pin."
        } else {
          "$why ($pinnedBefore already pinned). The user can pin more by hand; ask whether to " +
            "unpin some first or pin fewer."
        }
      }
  }

  /** The viewer does not pin tracks at all. */
  data object PinningUnsupported : TraceViewChangeProblem {
    override val description: String =
      "Pinning tracks is not supported in this trace view, so no track was pinned or unpinned."
  }

  /** Part of the requested view was outside the trace and was dropped ([part] is which). */
  data class RangeOutsideTrace(
    val part: RangePart,
    val range: TimeSpan,
    val bounds: TimeSpan,
  ) : TraceViewChangeProblem {
    /**
     * Both spans are printed as [startNs, endNs] so the model can compare its numbers with the
     * trace bounds directly.
     */
    override val description: String
      get() = "${part.description} [${range.startNs}, ${range.endNs}] is outside the trace " +
        "bounds [${bounds.startNs}, ${bounds.endNs}], so it was ignored. Timestamps must be " +
        "absolute trace processor nanoseconds, as in slice.ts."
  }

  /** Slice IDs that are not in the trace. */
  data class SlicesNotInTrace(val sliceIds: List<Long>) : TraceViewChangeProblem {
    override val description: String
      get() = "These slices weren't selected because they aren't in the slice table: " +
        "${sliceIds.joinToString()}."
  }

  /** Slices that are in the trace but drawn on no track. */
  data class SlicesNotDrawn(val sliceIds: List<Long>) : TraceViewChangeProblem {
    override val description: String
      get() = "These slices weren't selected because no track in the viewer draws them: " +
        "${sliceIds.joinToString()}."
  }

  /** Dropped part of an area whose tracks the current track filter hides. */
  data class AreaTracksHidden(val tracks: List<TrackInfo>) : TraceViewChangeProblem {
    /**
     * Tracks use the same " > " path format as TrackNotPinned, so the model sees one naming style
     * across problems.
     */
    override val description: String
      get() = "The area wasn't selected because the track filter hides " +
        tracks.joinToString { (it.hierarchyPath + it.name).joinToString(" > ") } +
        ". Ask the user to clear the filter, or select an area over other tracks."
  }

  /** REMOVE named timestamps with no bookmark under one of them. */
  data class BookmarksNotFound(val timestamps: List<Long>) : TraceViewChangeProblem {
    override val description: String
      get() = "No bookmark is at these timestamps, so nothing was removed there: " +
        "${timestamps.joinToString()}."
  }

  /** ADD named timestamps outside the trace. */
  data class BookmarksOutsideTrace(val timestamps: List<Long>, val bounds: TimeSpan) :
    TraceViewChangeProblem {
    override val description: String
      get() = "These bookmarks are outside the trace bounds [${bounds.startNs}, " +
        "${bounds.endNs}], so they weren't added: ${timestamps.joinToString()}. Timestamps " +
        "must be absolute trace processor nanoseconds, as in slice.ts."
  }

  /** The selection didn't load; [reason] says why. */
  data class SelectionFailed(val reason: String) : TraceViewChangeProblem {
    override val description: String
      get() = "The selection didn't load: $reason."
  }

  /** The user moved the view while it was moving, so it stays where they left it. */
  data object MoveInterrupted : TraceViewChangeProblem {
    /**
     * Tells the model not to retry, so it won't fight the user's own scrolling.
     */
    override val description: String =
      "The user moved the view during the move, so it stays where they left it. Tell the " +
        "user instead of moving it again."
  }
}
