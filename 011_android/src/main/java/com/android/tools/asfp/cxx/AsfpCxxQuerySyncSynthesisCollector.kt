/*
 * Runs one compilation database synthesis for each emitted Unit, logging failures so one bad run
 * does not end the collection; cancellation is rethrown.
 */
package com.android.tools.asfp.cxx

import com.intellij.openapi.diagnostic.thisLogger

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class AsfpCxxQuerySyncSynthesisCollector(
    private val sync: AsfpCxxQuerySync,
    private val scope: CoroutineScope,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        try {
            sync.synthesizeActiveCompDbNow()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            scope.thisLogger().warn("Background CompDb synthesis failed", t)
        }
    }
}
