package com.google.aiplugin.agents.planning.prompts

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

object ArtifactDirectory {
  /**
   * Returns the directory to write the artifacts of [id] into, creating it if missing. Null if
   * planning mode is disabled or the directory could not be found or created.
   */
  suspend fun getOrCreateArtifactDirectory(project: Project, id: String): VirtualFile? {
    if (!StudioBotFlags.getInstance().isPlanningModeEnabled) return null
    try {
      val artifactDirectoryPath =
        ProjectUtil.getProjectDataPath(project, ".artifacts").toString()
      // Look up under a read action first and create only when missing. If both fail, the throw is
      // caught below and the caller gets null.
      val allArtifactsDirectory =
        readAction { LocalFileSystem.getInstance().findFileByPath(artifactDirectoryPath) }
          ?: edtWriteAction { VfsUtil.createDirectoryIfMissing(artifactDirectoryPath) }
          ?: throw IOException("Could not find the base artifacts directory.")
      return readAction { allArtifactsDirectory.findChild(id) }
        ?: edtWriteAction {
          // Checked again inside the write action: another caller may have created the directory
          // after the read, and creating an existing child would fail.
          allArtifactsDirectory.findChild(id) ?: allArtifactsDirectory.createChildDirectory(this, id)
        }
    } catch (e: Exception) {
      // Control-flow and cancellation exceptions must propagate, not be logged as errors or turned
      // into null.
      if (e is ControlFlowException || e is CancellationException) throw e
      val logger = Logger.getInstance(this::class.java)
      logger.error("Could not find or create artifacts directory.", e)
      return null
    }
  }
}
