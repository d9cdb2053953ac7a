package com.android.tools.altlang.attach

import com.intellij.util.application
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

/**
 * Coalesces filter-set updates.
 *
 * Waits briefly and only pushes regions to the filter panel if no newer update has started in the
 * meantime.
 */
internal suspend fun MemoryRegionModel.assignFilterRegionsAfterDelay(current: Int) {
  delay(FILTER_REGIONS_DELAY)
  // A newer update changes the counter during the delay, so only the last of a burst assigns.
  if (current == updateCounter.get()) {
    // Runs the assignment on the UI thread.
    application.invokeLater { doAssignFilterRegions() }
  }
}

private val FILTER_REGIONS_DELAY = 100.milliseconds
