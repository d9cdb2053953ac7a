// Stand-in for the IntelliJ Platform's com.intellij.workspaceModel.ide.NonPersistentEntitySource: entities that are
// not saved with the project.
package com.intellij.workspaceModel.ide

import com.intellij.platform.workspace.storage.EntitySource

object NonPersistentEntitySource : EntitySource
