package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

import kotlin.time.Duration
import org.jetbrains.annotations.VisibleForTesting

/** Utility class to compute and store the idle entries. */
class MultipleIdleChecker<T>(
    private val entries: List<T>,
    private val idlenessThreshold: Duration,
    private val getDuration: (T) -> Duration
) {
  /**
   * The tail of entries from the first idle one onward; subList is a view backed by entries.
   */
  var idles: List<T>

  init {
    // Only the second-to-last entry is tested, so a single entry, or a list where only the last
    // entry is short, yields no idles.
    if (containsIdles()) {
      val firstIdle = findFirstIdle()
      idles = entries.subList(firstIdle, entries.size)
    } else {
      idles = emptyList()
    }
  }

  val idlesCount
    get() = idles.size

  /**
   * Strictly below the threshold; a duration equal to it is not idle.
   */
  fun isIdle(entry: T): Boolean = getDuration(entry) < idlenessThreshold

  private fun containsIdles(): Boolean =
    // Entries list contains more than one entry.
    entries.size > 1 &&
      // The second to last entry is idle.
      getDuration(entries[entries.size - 2]) < idlenessThreshold

  /**
   * Find the index of the first idle entry.
   *
   * A potential idle is found with a binary search; an exact match equals the threshold, so from
   * there the entries that are not idle are skipped.
   */
  @VisibleForTesting
  fun findFirstIdle(): Int {
    check(containsIdles()) {
      "The list must contain more than one idle entry to find the first idle " +
        "entry. Either no entries are idle or only the last one is."
    }
    // The comparison expects entries sorted by descending duration. With durations 10, 5, 2, 1 and
    // threshold 3, the insertion point is 2, giving idles 2 and 1.
    val potentialFirstIdle = entries.binarySearch { idlenessThreshold.compareTo(getDuration(it)) }
    return if (potentialFirstIdle < 0) {
      // No exact match: use the insertion point.
      -potentialFirstIdle - 1
    } else {
      // The found entry equals the threshold and is not idle, so skip it and any equal successors.
      var index = potentialFirstIdle
      // Walks forward over entries that are not shorter than the threshold.
      while (index < entries.size && !isIdle(entries[index])) {
        index++
      }
      index
    }
  }

  /**
   * A 10 s trace gives a 10 ms threshold.
   */
  companion object {

    /**
     * The percentage of the total duration under which a slice is considered idle (0.1%).
     */
    const val BASE_IDLE_PERCENT = 0.001

    /**
     * The threshold under which single slices are considered as idle between active slices.
     *
     * @param duration the trace total duration.
     * @return the duration of slices assumed to be idle.
     */
    fun getIdlenessThreshold(duration: Duration) = duration * BASE_IDLE_PERCENT
  }
}
