/*
 * Groups thread ids under one process in a sorted set and sums their durations.
 */
package com.android.tools.sherlock.common.system.perfetto.models

import java.util.TreeSet

class ProcessInfo(val upid: Long, val pid: Long, val name: String) {
  val utids: MutableSet<Long> = TreeSet()
  var totalDurNs = 0L

  val displayName: String
    get() = if (name.isEmpty()) "[${pid}]" else "$name [${pid}]"

  fun isHeadlessThreadContainer() = upid == -1L

  /**
   * A repeated tid still adds its dur to the total, though the set keeps the id only once.
   */
  fun addThread(tid: Long, dur: Long) {
    totalDurNs += dur
    utids.add(tid)
  }
}
