/*
 * Collects the facts of one Soong sync and turns them into a usage event. syncStarted clears every
 * field and records the start time, trigger, lunch target and included directories; syncEnded
 * records the end time and status; generateLogEvent reads the fields without clearing them. The
 * fields therefore keep their values until the next syncStarted.
 */
package com.android.tools.asfp.sync

import com.android.tools.analytics.UsageTrackerUtils
import com.android.tools.asfp.config.AsfpProjectConfig
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.SoongSyncStats
import com.intellij.openapi.project.Project

class SoongSyncEventLogger(val project: Project) {
  /**
   * -1 means no time has been recorded yet; reset restores it.
   */
  private var syncStartTs: Long = -1
  private var syncEndTs: Long = -1
  private var status: SoongSyncStats.Status = SoongSyncStats.Status.STATUS_UNKNOWN
  private var trigger: SoongSyncStats.Trigger = SoongSyncStats.Trigger.TRIGGER_UNKNOWN
  private var lunchTarget: String = ""
  private var modulePaths: List<String> = emptyList()

  fun syncStarted(t: SoongSyncStats.Trigger, asfpConfig: AsfpProjectConfig, startTime: Long) {
    reset()
    this.syncStartTs = startTime
    this.trigger = t
    this.lunchTarget = asfpConfig.lunch
    this.modulePaths = asfpConfig.directories?.include ?: emptyList()
  }

  fun syncEnded(s: SoongSyncStats.Status, endTime: Long) {
    syncEndTs = endTime
    this.status = s
  }

  fun generateLogEvent(): AndroidStudioEvent.Builder {
    // Total time is -1 while no end was recorded; otherwise start 1000 and end 1500 give 500.
    val syncStats = SoongSyncStats.newBuilder()
      .setTrigger(trigger)
      .setStatus(status)
      .setTotalTimeMs((if (syncEndTs < 0) -1 else syncEndTs - syncStartTs))
      .setLunchTarget(lunchTarget)
      .addAllModulePaths(modulePaths)

    val builder = AndroidStudioEvent.newBuilder()
      .setKind(AndroidStudioEvent.EventKind.SOONG_SYNC_EVENT)
      .setSoongSyncStats(syncStats)

    return UsageTrackerUtils.withProjectId(builder, project)
  }

  private fun reset() {
    syncStartTs = -1
    syncEndTs = -1
    status = SoongSyncStats.Status.STATUS_UNKNOWN
    trigger = SoongSyncStats.Trigger.TRIGGER_UNKNOWN
    lunchTarget = ""
    modulePaths = emptyList()
  }
}
