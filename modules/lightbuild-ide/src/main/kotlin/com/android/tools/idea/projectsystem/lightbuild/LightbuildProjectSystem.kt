package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.lume.sync.LumeProjectSystemSyncManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import org.melrator.ide.api.model.schema.ModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo
import org.melrator.ide.api.model.schema.UnknownModuleInfo

/** The project system of a folder holding `project.lightbuild.yaml`: what the last sync learned about it. */
class LightbuildProjectSystem(override val project: Project) : AndroidProjectSystem {
  @Volatile
  var syncInfo: SyncInfo? = null

  @Volatile
  private var moduleInfos: Map<String, ModuleInfo> = emptyMap()

  private val lumeSyncManager by lazy { LumeProjectSystemSyncManager(project, this) }

  override fun getSyncManager(): LumeProjectSystemSyncManager = lumeSyncManager

  /** Takes in a sync's model: the IDE module of each [ModuleInfo] is the one of its name. */
  fun updateModuleData(syncInfo: SyncInfo) {
    moduleInfos = syncInfo.modules.associateBy { it.name }
    this.syncInfo = syncInfo
  }

  /** What the last sync said of [module]; [UnknownModuleInfo] when it did not name it. */
  fun getModuleInfo(module: Module): ModuleInfo = moduleInfos[module.name] ?: UnknownModuleInfo(module.name)
}
