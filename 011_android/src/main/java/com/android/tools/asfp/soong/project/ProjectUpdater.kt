package com.android.tools.asfp.soong.project

import com.android.tools.asfp.soong.SoongIdeaProject
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.storage.MutableEntityStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Puts a mapped [SoongIdeaProject] into the workspace model: its libraries and modules, tagged [SoongEntitySource],
 * replace those of the previous sync.
 */
@Service(Service.Level.PROJECT)
class ProjectUpdater(private val project: Project) {
  suspend fun updateProject(ideaProject: SoongIdeaProject) {
    // The slice is built off the UI thread; libraries first, so the modules' library dependencies name existing ones.
    val next =
      withContext(Dispatchers.Default) {
        val urls = project.workspaceModel.getVirtualFileUrlManager()
        MutableEntityStorage.create().also { storage ->
          LibraryWorkspaceBuilder(ideaProject, storage, SoongEntitySource, urls).buildLibraries()
          ModuleWorkspaceBuilder(ideaProject, storage, SoongEntitySource, urls).buildModules()
        }
      }
    edtWriteAction {
      project.workspaceModel.updateProjectModel("Soong Sync") { builder ->
        builder.replaceBySource({ it == SoongEntitySource }, next)
      }
    }
  }

  companion object {
    fun getInstance(project: Project): ProjectUpdater = project.service()
  }
}
