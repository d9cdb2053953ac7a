/*
 * Handles opening a Rust file. When the loaded snapshot is fresh and the generated
 * rust-project.json exists, there is nothing to do. Otherwise it joins or starts the session's
 * index build, which regenerates the Rust project. Failures are logged against the given scope
 * instead of propagating, while cancellation is rethrown.
 */
package com.android.tools.asfp.cxx

import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.vfs.VirtualFile

import java.nio.file.Files
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

internal class AsfpCxxQuerySyncFileOpenedTask(
    private val target: AsfpCxxQuerySync.TargetSession,
    private val sync: AsfpCxxQuerySync,
    private val file: VirtualFile,
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            val snapshot = target.snapshot.value
            if (snapshot?.reader?.isFresh() == true && Files.isRegularFile(AsfpCxxQuerySync.rustProjectJsonPath(target.config.outDir))) {
                return
            }
            sync.ensureIndexFresh()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            scope.thisLogger().warn(
                "Failed to build or refresh ASfP Ninja compile index while opening ${file.path}",
                t,
            )
        }
    }
}
