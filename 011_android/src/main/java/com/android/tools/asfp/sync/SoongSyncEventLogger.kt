/*
 * Records one sync at a time. syncStarted clears every field and captures the trigger, start time
 * and config. syncEnded adds the status and end time. generateLogEvent then reads whatever has
 * been set so far.
 */
package com.android.tools.asfp.sync

import com.android.tools.analytics.UsageTrackerUtils
import com.android.tools.asfp.config.AsfpProjectConfig
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.SoongSyncStats
import com.intellij.openapi.project.Project

// Collects the stats of a Soong Sync and builds a usage tracker event from them.
class SoongSyncEventLogger(val project: Project) {
  /**
   * -1 marks a timestamp that hasn't been recorded yet.
   */
  private var syncStartTs = -1L
  private var syncEndTs = -1L
  private var status = SoongSyncStats.Status.STATUS_UNKNOWN
  private var trigger = SoongSyncStats.Trigger.TRIGGER_UNKNOWN
  private var lunchTarget = ""
  private var modulePaths = listOf<String>()

  fun syncStarted(t: SoongSyncStats.Trigger, asfpConfig: AsfpProjectConfig, startTime: Long) {
    // Clears values left from an earlier sync so they can't leak into this event.
    reset()
    syncStartTs = startTime
    trigger = t
    lunchTarget = asfpConfig.lunch
    // A config with no directories gives an empty path list.
    modulePaths = asfpConfig.directories?.include ?: listOf()
  }

  fun syncEnded(s: SoongSyncStats.Status, endTime: Long) {
    syncEndTs = endTime
    status = s
  }

  fun generateLogEvent(): AndroidStudioEvent.Builder {
    val syncStats =
      SoongSyncStats.newBuilder()
        .setTrigger(trigger)
        .setStatus(status)
        .setTotalTimeMs(if (syncEndTs < 0) -1L else syncEndTs - syncStartTs)
        .setLunchTarget(lunchTarget)
        .addAllModulePaths(modulePaths)
    val builder =
      AndroidStudioEvent.newBuilder()
        .setKind(AndroidStudioEvent.EventKind.SOONG_SYNC_EVENT)
        .setSoongSyncStats(syncStats)
    return UsageTrackerUtils.withProjectId(builder, project)
  }

  private fun reset() {
    syncStartTs = -1L
    syncEndTs = -1L
    status = SoongSyncStats.Status.STATUS_UNKNOWN
    trigger = SoongSyncStats.Trigger.TRIGGER_UNKNOWN
    lunchTarget = ""
    modulePaths = listOf()
  }
}
