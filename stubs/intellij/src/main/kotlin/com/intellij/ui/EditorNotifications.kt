// Stand-in for the IntelliJ Platform's com.intellij.ui.EditorNotifications: asks the editor notification providers
// again for the banners of a file's editors (the editors of this host listen through [addListener]), and for every
// file's when the project's model changes (the workspace model's changes, the roots of the project).
package com.intellij.ui

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModelChangeListener
import com.intellij.platform.backend.workspace.WorkspaceModelTopics
import com.intellij.platform.workspace.storage.VersionedStorageChange
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.PROJECT)
class EditorNotifications(private val project: Project) {
  private val listeners = CopyOnWriteArrayList<(VirtualFile?) -> Unit>()

  init {
    project.messageBus.connect().subscribe(WorkspaceModelTopics.CHANGED, object : WorkspaceModelChangeListener {
      override fun changed(event: VersionedStorageChange) = updateAllNotifications()
    })
  }

  /** [listener] is called with the file whose banners are out of date, or null for every file. */
  fun addListener(listener: (VirtualFile?) -> Unit) {
    listeners += listener
  }

  fun updateNotifications(file: VirtualFile) = listeners.forEach { it(file) }

  fun updateAllNotifications() = listeners.forEach { it(null) }

  companion object {
    @JvmStatic fun getInstance(project: Project): EditorNotifications = project.service()
  }
}
