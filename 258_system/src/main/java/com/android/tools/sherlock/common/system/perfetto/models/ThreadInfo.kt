package com.android.tools.sherlock.common.system.perfetto.models

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState

/** A thread of the trace (a row of the `thread` table) with its slice tracks. */
data class ThreadInfo(
  val utid: Long,
  val upid: Long,
  val tid: Long,
  val tName: String,
  val role: ThreadRole = ThreadRole.OTHER,
  /** The total duration the thread spent running, in nanoseconds. */
  val durNs: Long = 0,
  val tracks: List<ThreadTrackInfo> = emptyList(),
) {
  /** The thread's name and tid, for example "RenderThread [1234]". */
  val display: String
    get() = if (tName.isEmpty()) "[$tid]" else "$tName [$tid]"

  /** The thread's name followed by the track's name when it differs. */
  fun getTrackDisplay(trackInfo: ThreadTrackInfo): String =
    if (trackInfo.name.isEmpty() || trackInfo.name == tName) display else "$display ${trackInfo.name}"

  /** The lines that describe a thread in tooltips and slice labels. */
  data class Display(val title: String, val subTitle: String, val shortTitle: String, val shortSubTitle: String)

  companion object {
    val EMPTY = ThreadInfo(-1, -1, -1, "")

    /**
     * Describes the thread [utid] of the [state]'s trace: the thread, then its process unless
     * [hideProcess]. Null when the trace has no such thread.
     */
    fun getDisplay(state: PerfettoTraceState, utid: Long, hideProcess: Boolean): Display? {
      val thread = state.getThreadInfo(utid) ?: return null
      val process = state.getProcessInfo(thread.upid)
      val subTitle = if (hideProcess || process == null) "" else process.displayName
      val shortSubTitle = if (hideProcess || process == null) "" else process.name.ifEmpty { "[${process.pid}]" }
      return Display(thread.display, subTitle, thread.tName.ifEmpty { "[${thread.tid}]" }, shortSubTitle)
    }
  }
}
