/*
 * Counts scheduled and finished Perfetto queries for a project and shows a single background
 * progress task while work is pending. Each add call bumps a counter, then requests a debounced
 * check that starts the task through progressDriver if none is running. The same check clears both
 * counters once done reaches scheduled. The counters and isRunning are shared with the driver.
 */
package com.android.tools.sherlock.common.system.services

import com.intellij.openapi.components.Service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import com.intellij.util.application
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.annotations.VisibleForTesting

@Service(Service.Level.PROJECT)
class PerfettoQueryProgressService(private val project: Project, val scope: CoroutineScope) {
  companion object {
    private const val DEBOUNCE_DELAY_MS = 50L
  }

  private val isRunning = AtomicBoolean(false)
  /**
   * True while a delayed check is pending; further calls during those 50 ms are folded into it.
   */
  private val updating = AtomicBoolean(false)

  @VisibleForTesting val scheduled: AtomicInteger = AtomicInteger(0)

  @VisibleForTesting val done: AtomicInteger = AtomicInteger(0)

  /**
   * Receives the same counter and flag instances the service updates, not copies of their values.
   */
  var progressDriver: ProgressDriverBase = ProgressDriver(scheduled, done, isRunning)

  fun addScheduled() {
    scheduled.incrementAndGet()
    updateStatus()
  }

  fun addDone() {
    done.incrementAndGet()
    updateStatus()
  }

  private fun startProgress() {
    // The compareAndSet lets only one caller launch a task while isRunning stays true.
    if (scheduled.get() > 0 && isRunning.compareAndSet(false, true)) {
      val task =
        (object : Task.Backgroundable(project, "Processing", false) {
            override fun run(indicator: ProgressIndicator) {
              runBlocking { progressDriver.startProgressTask(indicator) }
            }
          })
          .also {
            // In unit test mode the task runs synchronously with a plain indicator instead of
            // going through ProgressManager.
            if (application.isUnitTestMode) it.run(ProgressIndicatorBase())
            else ProgressManager.getInstance().run(it)
          }
    }
  }

  private fun updateStatus() {
    if (updating.compareAndSet(false, true)) {
      // Simulate debounce by skipping if called again recently
      scope.launch {
        delay(DEBOUNCE_DELAY_MS.milliseconds)
        val d = done.get()
        val s = scheduled.get()

        if (scheduled.get() > 0) startProgress()

        // With s=5 and d=5, scheduled drops to 0 and done drops by 5. If scheduled changed after
        // the snapshot, the compareAndSet fails and both counters are kept for the next check.
        if (s > 0 && d >= s && scheduled.compareAndSet(s, 0)) {
          // All scheduled work is done, so reset both counters.
          done.addAndGet(-s)
        }

        // Cleared last so the next add call can schedule a fresh check.
        updating.set(false)
      }
    }
  }
}
