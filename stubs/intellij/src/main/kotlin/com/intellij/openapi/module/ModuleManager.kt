// Stand-in for the IntelliJ Platform's com.intellij.openapi.module.ModuleManager: the project's modules, one for each
// module entity of its workspace model.
package com.intellij.openapi.module

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class ModuleManager(private val project: Project) {
  private val byName = ConcurrentHashMap<String, Module>()

  private class ModuleImpl(override val name: String, override val project: Project) : Module {
    override fun toString() = "Module($name)"
  }

  val modules: Array<Module>
    get() = WorkspaceModel.getInstance(project).currentSnapshot.entities(ModuleEntity::class.java)
      .map { entity -> byName.computeIfAbsent(entity.name) { ModuleImpl(it, project) } }
      .toList().toTypedArray()

  fun findModuleByName(name: String): Module? = modules.firstOrNull { it.name == name }

  companion object {
    @JvmStatic fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)
  }
}
