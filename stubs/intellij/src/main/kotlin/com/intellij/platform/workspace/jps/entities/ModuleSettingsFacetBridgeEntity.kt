// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.ModuleSettingsFacetBridgeEntity:
// a facet or language settings entity of a module.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.WorkspaceEntity

interface ModuleSettingsFacetBridgeEntity : WorkspaceEntity {
  /** The module the settings belong to, set when they are added to its moduleSettings. */
  var module: ModuleEntity
}
