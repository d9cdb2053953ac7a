package com.android.tools.asfp.projectSystem.preview

import com.android.tools.asfp.soong.render.RMode
import com.android.tools.asfp.soong.render.RenderPlan
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceIfCreated
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * The preview's state per module, kept between previews and dropped when a sync ends (the synced model may then give
 * other render plans and R class jars).
 */
@Service(Service.Level.PROJECT)
class AsfpPreviewStateCache(private val project: Project) {
  /** Whether each module's preview uses a dynamic R, by module name, for the R class jar it was decided with. */
  private val dynamicR = ConcurrentHashMap<String, Pair<Path, Boolean>>()

  /**
   * Whether the preview of [moduleName] renders with a dynamic (library-style, non-final) R class rather than the
   * compiled one in [rClassJar]: when its render plan asks for library-style R, or when no compiled R class jar is on
   * disk to load.
   */
  fun shouldUseDynamicR(moduleName: String, rClassJar: Path, renderPlan: RenderPlan?): Boolean {
    dynamicR[moduleName]?.takeIf { it.first == rClassJar }?.let { return it.second }
    val dynamic = renderPlan?.rMode == RMode.LIBRARY || !Files.isRegularFile(rClassJar)
    dynamicR[moduleName] = rClassJar to dynamic
    return dynamic
  }

  /** A sync ended: what was decided from the previous model is dropped. */
  fun onSyncEnded() {
    dynamicR.clear()
  }

  companion object {
    fun getInstance(project: Project): AsfpPreviewStateCache = project.service()

    /** The cache, if the project has made it already. */
    fun getInstanceIfCreated(project: Project): AsfpPreviewStateCache? = project.serviceIfCreated()
  }
}
