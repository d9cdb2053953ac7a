/*
 * Finds the `.debug` file for an ELF build ID under the synced product output's
 * `symbols/.build-id` tree. It returns null when the project is unsynced, the tree is missing, or
 * no such file exists.
 */
package com.android.tools.asfp.debug

import com.android.tools.altlang.attach.NativeSymbolProvider
import com.android.tools.asfp.sync.SoongSyncManager
import com.intellij.openapi.project.Project
import java.io.File

class AsfpNativeSymbolProvider(val project: Project) : NativeSymbolProvider {
  override fun getNativeSymbolPath(buildId: String): File? {
    val androidSoongSyncState = SoongSyncManager.getInstance(project).syncState ?: return null
    val buildIdRoot = File("${androidSoongSyncState.androidProductOut}/symbols/.build-id").takeIf { it.isDirectory } ?: return null
    // For example, build ID "abcdef" resolves to `.build-id/ab/cdef.debug`.
    val prefix = buildId.take(2)
    val theRest = buildId.drop(2)
    val symbolFile = buildIdRoot.resolve(prefix).resolve("$theRest.debug")
    return symbolFile.takeIf { it.isFile }
  }
}
