// Stand-in for CIDR's com.jetbrains.cidr.lang.workspace.OCWorkspace: a project's C/C++ resolve configurations,
// changed through a modifiable model that is committed at once.
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.WeakHashMap

class OCWorkspace private constructor(val project: Project) {
  private val committed = LinkedHashMap<String, OCResolveConfiguration>()

  val configurations: List<OCResolveConfiguration>
    get() = synchronized(committed) { committed.values.toList() }

  fun getConfigurationById(id: String): OCResolveConfiguration? = synchronized(committed) { committed[id] }

  /** The configurations that hold [file] among their sources. */
  fun getConfigurationsForFile(file: VirtualFile?): List<OCResolveConfiguration> = configurations.filter { file != null && file in it.sources }

  /** A model holding a copy of the configurations that [clientKey] may change. */
  fun getModifiableModel(clientKey: String, allowSharing: Boolean = false): ModifiableModel = ModifiableModel()

  inner class ModifiableModel {
    private val models = LinkedHashMap<String, OCResolveConfiguration.ModifiableModel>().apply {
      this@OCWorkspace.configurations.forEach { put(it.uniqueId, it as? OCResolveConfiguration.ModifiableModel ?: copy(it)) }
    }
    private var disposed = false

    val configurations: List<OCResolveConfiguration.ModifiableModel>
      get() = models.values.toList()

    fun getConfigurationById(id: String): OCResolveConfiguration.ModifiableModel? = models[id]

    fun addConfiguration(id: String, displayName: String, variant: OCVariant? = null): OCResolveConfiguration.ModifiableModel =
      OCResolveConfiguration.ModifiableModel(id, displayName, variant).also { models[id] = it }

    fun removeConfiguration(configuration: OCResolveConfiguration) {
      models.remove(configuration.uniqueId)
    }

    fun preCommit() {}

    /** Makes this model's configurations the workspace's. */
    fun commit() {
      check(!disposed) { "The model was disposed" }
      synchronized(committed) {
        committed.clear()
        committed.putAll(models)
      }
      disposed = true
      // The files' highlights (and their banners) follow the new configurations.
      com.intellij.ui.EditorNotifications.getInstance(project).updateAllNotifications()
    }

    fun dispose() {
      disposed = true
    }

    private fun copy(config: OCResolveConfiguration) = OCResolveConfiguration.ModifiableModel(config.uniqueId, config.name, config.variant)
  }

  companion object {
    private val instances = WeakHashMap<Project, OCWorkspace>()

    @JvmStatic
    fun getInstance(project: Project): OCWorkspace = synchronized(instances) { instances.getOrPut(project) { OCWorkspace(project) } }
  }
}
