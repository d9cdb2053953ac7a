@file:JvmName("ExcludeOutScopeBuilderKt")

package com.android.tools.asfp.scope

import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

/**
 * For example, build top /src/aosp gives /src/aosp/out.
 */
internal fun outDirectory(project: Project): String = getAndroidBuildTopPath(project).resolve("out").toString()

internal fun isIn(file: VirtualFile, outDir: String): Boolean {
  // Matches out/ itself and anything below it, comparing path strings.
  return VfsUtilCore.isEqualOrAncestor(outDir, file.path)
}
