// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.ModuleEntity: a module of the
// workspace model with its type, content roots (each with source roots), dependencies, facets and settings.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.workspaceModel.ide.NonPersistentEntitySource
import java.nio.file.Path

class ModuleEntity(val name: String, dependencies: List<ModuleDependencyItem>, override val entitySource: EntitySource) : WorkspaceEntity {
  var type: ModuleTypeId? = null
  val dependencies: MutableList<ModuleDependencyItem> = dependencies.toMutableList()
  val contentRoots: MutableList<ContentRootEntity> = mutableListOf()
  val facets: MutableList<Facet> = mutableListOf()
  /** Facet and language settings entities of the module; each added one belongs to this module. */
  val moduleSettings: MutableList<ModuleSettingsFacetBridgeEntity> = object : ArrayList<ModuleSettingsFacetBridgeEntity>() {
    override fun add(element: ModuleSettingsFacetBridgeEntity): Boolean {
      element.module = this@ModuleEntity
      return super.add(element)
    }
  }
  /** Read and set through the javaSettings extension. */
  internal var javaModuleSettings: WorkspaceEntity? = null

  /** The module's child entities: content roots, module settings and Java settings. */
  internal fun children(): List<WorkspaceEntity> = contentRoots + moduleSettings + listOfNotNull(javaModuleSettings)

  /** Removes [child] from this module's children. */
  internal fun removeChild(child: WorkspaceEntity): Boolean =
    contentRoots.remove(child) || moduleSettings.remove(child) ||
      (javaModuleSettings === child).also { if (it) javaModuleSettings = null }

  /** A module entity set up by [init], as the platform's `ModuleEntity(name, dependencies, source) { ... }` builds it. */
  constructor(name: String, dependencies: List<ModuleDependencyItem>, entitySource: EntitySource, init: ModuleEntity.() -> Unit) :
    this(name, dependencies, entitySource) {
    init()
  }

  /** A content root at [path] with Java source roots at [sourceRoots]. */
  class ContentRoot(path: Path, sourceRoots: List<Path>) : ContentRootEntity(VirtualFileUrl.of(path), emptyList(), NonPersistentEntitySource) {
    init {
      sourceRoots.forEach { this.sourceRoots += SourceRootEntity(VirtualFileUrl.of(it), SourceRootTypeId("java-source"), entitySource) }
    }
  }

  /** A facet of [type] ("android", "kotlin-language") with its settings. */
  data class Facet(val type: String, val name: String, val configuration: Map<String, String>)

  override fun toString() = "ModuleEntity($name)"
}
