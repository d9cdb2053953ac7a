/*
 * Resolves a prebuilt path under the build top and returns its top-level jars that hold sources,
 * checking jars concurrently.
 */
package com.android.tools.asfp.soong

import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun prebuiltJarsFor(androidBuildTop: Path, prebuiltPath: Path) =
    try {
        val prebuiltDir = androidBuildTop.resolve(prebuiltPath)

        when {
            // A missing path or a plain file gives no jars.
            !prebuiltDir.isDirectory() -> emptyList<Path>()
            else ->
                coroutineScope {
                    prebuiltDir
                        .listDirectoryEntries("*.jar")
                        .map { jarPath -> async { jarPathIfHasSources(jarPath) } }
                        .awaitAll()
                        .filterNotNull()
                }
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so callers still stop; other failures, such as an unlistable
        // directory, give an empty list.
        if (e is CancellationException) throw e else emptyList()
    }
