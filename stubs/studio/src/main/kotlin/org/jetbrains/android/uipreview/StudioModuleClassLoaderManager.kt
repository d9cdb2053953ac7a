// Stand-in for the IDE's org.jetbrains.android.uipreview.StudioModuleClassLoaderManager: the class loaders the
// previews load a module's classes with. This host renders no previews, so it holds none; clearing forgets nothing.
package org.jetbrains.android.uipreview

import com.intellij.openapi.module.Module

class StudioModuleClassLoaderManager private constructor() {
  fun clearCache(module: Module) {}

  companion object {
    private val instance = StudioModuleClassLoaderManager()

    @JvmStatic
    fun get(): StudioModuleClassLoaderManager = instance
  }
}
