/*
 * Scans each of the module's prebuilt directories concurrently and joins their source-bearing jars
 * into one list.
 */
package com.android.tools.asfp.soong

import java.nio.file.Path
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun createModulePrebuiltJars(moduleSpec: SoongIml, androidBuildTop: Path): List<Path> =
    coroutineScope {
        // awaitAll keeps the order of the prebuilts list.
        moduleSpec.prebuilts
            .map { prebuiltPath -> async { prebuiltJarsFor(androidBuildTop, prebuiltPath) } }
            .awaitAll()
            .flatten()
    }
