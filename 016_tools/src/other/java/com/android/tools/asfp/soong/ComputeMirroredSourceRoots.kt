/*
 * Mirrors the existing source roots beneath each real path onto each of its symlinks, handling
 * real paths concurrently, and joins all mirrored roots into one list.
 */
package com.android.tools.asfp.soong

import java.nio.file.Path
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun computeMirroredSourceRoots(
    symlinkMap: Map<Path, List<Path>>,
    existingSourceRoots: Map<Path, ModuleEditor.SourceRootData>,
): List<ModuleEditor.SourceRootData> = coroutineScope {
    symlinkMap
        .map { (realPath, symlinks) ->
            async { symlinkSourceRootsFor(existingSourceRoots, realPath, symlinks) }
        }
        .awaitAll()
        .flatten()
}
