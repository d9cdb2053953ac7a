// Stand-in for the IntelliJ Platform's AbstractProjectDataService: imports the data nodes of one key.
package com.intellij.openapi.externalSystem.service.project.manage

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.project.Project

/**
 * Subclasses supply their target key; importData is an empty hook to override.
 */
abstract class AbstractProjectDataService<E : Any, I> {
  abstract fun getTargetDataKey(): Key<E>

  open fun importData(
    toImport: MutableCollection<out DataNode<E>>,
    projectData: ProjectData?,
    project: Project,
    modelsProvider: IdeModifiableModelsProvider,
  ) {}
}
