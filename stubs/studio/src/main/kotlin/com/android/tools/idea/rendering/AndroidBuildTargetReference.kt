// Stand-in for the host's com.android.tools.idea.rendering.AndroidBuildTargetReference: the build target of an Android
// module that a file is rendered from.
package com.android.tools.idea.rendering

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.android.facet.AndroidFacet

class AndroidBuildTargetReference private constructor(val facet: AndroidFacet, val file: VirtualFile) : BuildTargetReference {
  override val module: Module get() = facet.module
  override val moduleIfNotDisposed: Module? get() = module.takeUnless { it.isDisposed }

  companion object {
    @JvmStatic fun from(facet: AndroidFacet, file: VirtualFile): AndroidBuildTargetReference = AndroidBuildTargetReference(facet, file)
  }
}
