/*
 * Drops source roots that an earlier module already claimed, so that a path appears in only one
 * module.
 */
package com.android.tools.asfp.soong

import com.intellij.util.containers.addIfNotNull
import java.nio.file.Path

val FRAMEWORK_PATH: Path = Path.of("frameworks/base")

val ANDROIDX_PATH: Path = Path.of("prebuilts/sdk/current/androidx")

const val CORE_DEPS_IML = "dependencies.core"
const val MISC_DEPS_IML = "dependencies.misc"

// Worst case, source roots may appear across multiple sub modules.
// This is a simple resolver that prioritizes the first entry.
fun List<SoongIml>.withConflictResolution(): List<SoongIml> {
  val updatedImls = mutableListOf<SoongIml>()
  val usedSourceRoots = mutableSetOf<SoongSourceRoot>()
  for (currentIml in this) {
    val updatedContentRoots = mutableListOf<SoongContentRoot>()
    for (content in currentIml.contentRoots) {
      val newSourceRoots = content.sourceRoots.toMutableList()
      // removeAll returns true only when at least one root was removed; roots are compared by path
      // alone, so a root with the same path but other differing fields still counts as a
      // duplicate.
      val shouldUpdate = newSourceRoots.removeAll { source ->
        usedSourceRoots.any { it.path == source.path }
      }

      val root = if (shouldUpdate) {
        // When every source root was claimed earlier, the content root itself is dropped: for
        // roots [a, b] with a and b already used, this gives null and addIfNotNull skips it; with
        // only a used, the copy keeps [b].
        content.copy(sourceRoots = newSourceRoots).takeIf { newSourceRoots.isNotEmpty() }
      } else content

      updatedContentRoots.addIfNotNull(root)
      // Only the surviving roots are claimed, so later modules lose them.
      usedSourceRoots.addAll(newSourceRoots)
    }
    updatedImls.add(currentIml.copy(contentRoots = updatedContentRoots))
  }
  return updatedImls
}
