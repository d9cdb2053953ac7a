package com.android.tools.altlang.attach

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polls the native symbol providers for the symbol paths of all known build ids, stores them in
 * buildIdToSymbolPath and refreshes the filter regions when any of them changed.
 * On cancellation the given [scope] is cancelled as well.
 */
internal suspend fun MemoryRegionModel.refreshSymbolPaths(scope: CoroutineScope) {
    try {
        while (currentCoroutineContext().isActive) {
            val buildIds =
                fileStatus.values
                    .asSequence()
                    .filterIsInstance<MemoryRegionModel.MemoryRegionStatus.ElfWithInfo>()
                    .mapNotNull { it.buildId }
                    .distinct()
                    .toList()

            var needsUiUpdate = false
            for (buildId in buildIds) {
                // Extensions are read again on every pass, so providers registered after polling
                // starts are still queried.
                val providers =
                    NativeSymbolProvider.EP_NAME.getExtensions(project)
                val newPath =
                    providers
                        .mapNotNull { provider -> provider.getNativeSymbolPath(buildId) }
                        .distinct()
                // put returns null the first time a build id is seen, so a new id always counts as
                // changed, even with an empty path list.
                val oldPath = buildIdToSymbolPath.put(buildId, newPath)
                if (newPath != oldPath) {
                    needsUiUpdate = true
                }
            }

            if (needsUiUpdate) {
                assignFilterRegions()
            }

            // Poll once per second; the delay is also where cancellation is delivered.
            delay(1000)
        }
    } catch (e: CancellationException) {
        // Rethrowing keeps this coroutine cancelled after the scope is cancelled too.
        scope.cancel(e)
        throw e
    }
}
