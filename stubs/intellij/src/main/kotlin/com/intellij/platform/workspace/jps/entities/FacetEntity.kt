// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.FacetEntity: a facet of a module
// with its configuration as XML text.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.EntitySource

class FacetEntity(
  var name: String,
  var typeId: FacetEntityTypeId,
  override var entitySource: EntitySource,
  init: FacetEntity.() -> Unit = {},
) : ModuleSettingsFacetBridgeEntity {
  override lateinit var module: ModuleEntity
  var configurationXmlTag: String? = null

  init {
    init()
  }

  override fun toString() = "facet $name (${typeId.name})"
}
