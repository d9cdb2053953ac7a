// Stand-in for the IDE's com.android.tools.idea.projectsystem.TestArtifactSearchScopes: which test source set of a module
// a file is in, told by the source set folder under `src/` (`test`, `androidTest`, `screenshotTest`).
package com.android.tools.idea.projectsystem

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

class TestArtifactSearchScopes private constructor(val module: Module) {
  private fun sourceSet(file: VirtualFile): String? = file.path.split('/').let { parts ->
    parts.indexOf("src").takeIf { it >= 0 && it + 1 < parts.size }?.let { parts[it + 1] }
  }

  fun isAndroidTestSource(file: VirtualFile) = sourceSet(file) == "androidTest"

  fun isScreenshotTestSource(file: VirtualFile) = sourceSet(file) == "screenshotTest"

  fun isUnitTestSource(file: VirtualFile) = sourceSet(file) == "test"

  fun isTestSource(file: VirtualFile) = isAndroidTestSource(file) || isScreenshotTestSource(file) || isUnitTestSource(file)

  companion object {
    @JvmStatic fun getInstance(module: Module): TestArtifactSearchScopes? = TestArtifactSearchScopes(module)
  }
}
