// Stand-in for the IntelliJ Platform's com.intellij.openapi.module.ModuleManager: the project's modules, one for each
// module entity of its workspace model.
package com.intellij.openapi.module

import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.DependencyScope
import com.intellij.platform.workspace.jps.entities.ModuleDependency
import com.intellij.platform.workspace.jps.entities.ModuleDependencyItem
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.util.graph.Graph
import java.util.concurrent.ConcurrentHashMap

/**
 * Maps each module entity of the workspace model to a Module cached by name and builds dependency
 * graphs from the entities. Unlike the platform's modules, these give only services set with
 * replaceRegularServiceInstance and are not disposed when their entity goes away.
 */
@Service(Service.Level.PROJECT)
class ModuleManager(private val project: Project) {
  private val byName = ConcurrentHashMap<String, Module>()

  private class ModuleImpl(override val name: String, override val project: Project) : Module, ComponentManagerEx {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    override fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = services[serviceClass]?.let(serviceClass::cast)

    override fun <T : Any> replaceRegularServiceInstance(serviceInterface: Class<T>, instance: T) {
      services[serviceInterface] = instance
    }

    override fun toString() = "Module($name)"
  }

  val modules: Array<Module>
    get() = WorkspaceModel.getInstance(project).currentSnapshot.entities(ModuleEntity::class.java)
      .map { entity -> byName.computeIfAbsent(entity.name) { ModuleImpl(it, project) } }
      .toList().toTypedArray()

  fun findModuleByName(name: String): Module? = modules.firstOrNull { it.name == name }

  /**
   * The modules as a graph whose edges go from a module to the modules that depend on it, read from the module
   * entities' dependencies (test-scope ones only with [includeTests]).
   */
  fun moduleGraph(includeTests: Boolean = true): Graph<Module> {
    val all = modules.toList()
    val entities = WorkspaceModel.getInstance(project).currentSnapshot.entities(ModuleEntity::class.java).associateBy { it.name }
    fun dependsOn(module: Module, dependency: Module) = entities[module.name]?.dependencies.orEmpty().any {
      when (it) {
        is ModuleDependencyItem.Module -> it.name == dependency.name
        is ModuleDependency -> it.module.name == dependency.name && (includeTests || it.scope != DependencyScope.TEST)
        else -> false
      }
    }
    return object : Graph<Module> {
      override val nodes: Collection<Module> = all

      override fun getOut(node: Module): Iterator<Module> = all.filter { dependsOn(it, node) }.iterator()
    }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)
  }
}
