/*
 * Wraps a flow of app process lists so callers can take just its first emitted snapshot.
 */
package com.android.tools.profiler.deviceconnection

import com.android.adblib.AppProcessEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

internal class AppProcessesFirst(
    private val appProcessLists: Flow<List<AppProcessEntry>>,
) {
    /**
     * Suspends until the flow emits, then stops collecting; a flow that completes without emitting
     * throws NoSuchElementException.
     */
    suspend operator fun invoke(): List<AppProcessEntry> =
        appProcessLists.first()
}
