// Stand-in for the host's ModuleClassLoaderOverlays: the folders of freshly compiled classes that a build target's
// preview class loader reads before the build's own; the latest pushed comes first.
package org.jetbrains.android.uipreview

import com.android.tools.idea.rendering.BuildTargetReference
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class ModuleClassLoaderOverlays private constructor() {
  private val paths = ArrayDeque<Path>()

  /** The overlay folders, latest first. */
  val overlayPaths: List<Path>
    get() = synchronized(paths) { paths.toList() }

  fun pushOverlayPath(path: Path) {
    synchronized(paths) { paths.remove(path); paths.addFirst(path) }
  }

  companion object {
    private val byModule = ConcurrentHashMap<Any, ModuleClassLoaderOverlays>()

    @JvmStatic fun getInstance(buildTargetReference: BuildTargetReference): ModuleClassLoaderOverlays =
      byModule.computeIfAbsent(buildTargetReference.module) { ModuleClassLoaderOverlays() }
  }
}
