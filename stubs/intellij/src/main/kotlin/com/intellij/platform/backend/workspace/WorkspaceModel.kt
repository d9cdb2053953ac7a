// Stand-in for the IntelliJ Platform's com.intellij.platform.backend.workspace.WorkspaceModel: a project's modules
// and libraries as entities; changes go through updateProjectModel and are announced to the listeners and, with what
// changed, on WorkspaceModelTopics.CHANGED.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.VersionedStorageChange
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.PROJECT)
class WorkspaceModel(val project: Project) {
  private val storage = MutableEntityStorage.create()
  private val listeners = CopyOnWriteArrayList<() -> Unit>()

  /** The entities as they are now. */
  val currentSnapshot: MutableEntityStorage
    get() = synchronized(storage) { storage.toSnapshot() }

  fun updateProjectModel(description: String, updater: (MutableEntityStorage) -> Unit) {
    val change = synchronized(storage) {
      val before = storage.toSnapshot()
      updater(storage)
      VersionedStorageChange(before, storage.toSnapshot())
    }
    listeners.forEach { it() }
    project.messageBus.syncPublisher(WorkspaceModelTopics.CHANGED).changed(change)
  }

  private val virtualFileUrlManager = VirtualFileUrlManager()

  fun getVirtualFileUrlManager(): VirtualFileUrlManager = virtualFileUrlManager

  /** Calls [listener] after each change. */
  fun addChangeListener(listener: () -> Unit) {
    listeners += listener
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): WorkspaceModel = project.getService(WorkspaceModel::class.java)
  }
}

fun Project.getWorkspaceModel(): WorkspaceModel = WorkspaceModel.getInstance(this)

/** [getWorkspaceModel] as a property. */
val Project.workspaceModel: WorkspaceModel
  @JvmName("workspaceModelOf") get() = WorkspaceModel.getInstance(this)
