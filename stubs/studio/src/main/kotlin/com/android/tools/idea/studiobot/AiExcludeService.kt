// Stand-in for the IDE's LLM API AiExcludeService: whether a file may be shared with a model (.aiexclude rules,
// .gitignore, outside the project). The plug-in's project service implements it.
package com.android.tools.idea.studiobot

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface AiExcludeService {
  enum class ExclusionStatus {
    ALLOWED, EXCLUDED_BY_AIEXCLUDE, EXCLUDED_BY_GITIGNORE, NOT_IN_PROJECT_OR_VCS;

    /** The statuses' older names: EXCLUDED for a file an `.aiexclude` names, INDEXING for a project being indexed
     *  (which this host never is, so no status is it). */
    companion object {
      @JvmField val EXCLUDED: ExclusionStatus = EXCLUDED_BY_AIEXCLUDE
      @JvmField val INDEXING: ExclusionStatus? = null
    }
  }

  fun getExclusionStatus(file: VirtualFile): ExclusionStatus

  fun isFileExcluded(file: VirtualFile): Boolean = getExclusionStatus(file) != ExclusionStatus.ALLOWED

  /** The status of the file at [path], which need not exist (e.g. a deleted file's). */
  fun getExclusionStatus(path: java.nio.file.Path): ExclusionStatus

  fun isFileExcluded(path: java.nio.file.Path): Boolean = getExclusionStatus(path) != ExclusionStatus.ALLOWED

  companion object {
    fun getInstance(project: Project): AiExcludeService = project.getService(AiExcludeService::class.java)
  }
}
