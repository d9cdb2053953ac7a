@file:JvmName("WriteFileToolKt")

package com.google.aiplugin.agents.tools.write

import com.android.tools.idea.studiobot.AiExcludeService
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.findOrCreateFile
import java.nio.file.Paths

const val WRITE_FILE_TOOL_NAME = "write_file"
const val SUCCESSFUL_WRITE_MESSAGE = "file was written"

/**
 * Only ALLOWED unblocks. The exhaustive when makes any new status fail to compile.
 */
fun isBlocked(status: AiExcludeService.ExclusionStatus, existingFile: Boolean) =
  when (status) {
    AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS -> true
    AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE, AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE -> true
    AiExcludeService.ExclusionStatus.ALLOWED -> false
  }

/**
 * Runs inside writeAction because VFS changes need write access. Returns null if the directories
 * cannot be created.
 */
internal suspend fun createFile(requestor: Any, fileSystem: VirtualFileSystem, absolutePath: String): VirtualFile? =
  writeAction {
    // Creates the whole path as directories, then replaces the last one with the file.
    VfsUtil.createDirectoryIfMissing(fileSystem, absolutePath)?.let { directory ->
      directory.delete(requestor)

      // For "/p/src/A.kt" the name is "A.kt", created in "/p/src".
      val fileName = Paths.get(absolutePath).fileName.toString()
      directory.parent!!.findOrCreateFile(fileName)
    }
  }
