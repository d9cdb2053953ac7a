// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.ModuleEntity: a module of the
// workspace model with its type, content roots (each with source roots), dependencies and facets.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity
import java.nio.file.Path

class ModuleEntity(val name: String, dependencies: List<ModuleDependencyItem>, override val entitySource: EntitySource) : WorkspaceEntity {
  var type: ModuleTypeId? = null
  val dependencies: MutableList<ModuleDependencyItem> = dependencies.toMutableList()
  val contentRoots: MutableList<ContentRoot> = mutableListOf()
  val facets: MutableList<Facet> = mutableListOf()

  data class ContentRoot(val path: Path, val sourceRoots: List<Path>)

  /** A facet of [type] ("android", "kotlin-language") with its settings. */
  data class Facet(val type: String, val name: String, val configuration: Map<String, String>)

  override fun toString() = "ModuleEntity($name)"
}
