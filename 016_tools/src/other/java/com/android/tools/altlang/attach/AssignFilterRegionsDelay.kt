package com.android.tools.altlang.attach

import com.intellij.util.application
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

/** Coalesces multiple requests to run doAssignFilterRegions within 100 ms. */
internal suspend fun MemoryRegionModel.assignFilterRegionsAfterDelay(current: Int) {
    // Any newer request changes updateCounter, so only the last request in the window reaches the
    // UI thread.
    delay(100.milliseconds)

    // If there were no requests while we were sleeping, submit to the ui thread
    if (current == updateCounter.get()) {
        application.invokeLater {
            // If there were no requests yet to be processed on the ui thread, perform the update
            if (current == updateCounter.get()) {
                doAssignFilterRegions()
            }
        }
    }
}
