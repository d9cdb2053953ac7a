// Stand-in for the IDE's LLM API AiExcludeService: whether a file may be shared with a model (.aiexclude rules,
// .gitignore, outside the project). The plug-in's project service implements it.
package com.android.tools.idea.studiobot

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface AiExcludeService {
  enum class ExclusionStatus { ALLOWED, EXCLUDED_BY_AIEXCLUDE, EXCLUDED_BY_GITIGNORE, NOT_IN_PROJECT_OR_VCS }

  fun getExclusionStatus(file: VirtualFile): ExclusionStatus

  fun isFileExcluded(file: VirtualFile): Boolean = getExclusionStatus(file) != ExclusionStatus.ALLOWED

  companion object {
    fun getInstance(project: Project): AiExcludeService = project.getService(AiExcludeService::class.java)
  }
}
