/*
 * Resolves, and creates on demand, a per-id subdirectory under the project's `.artifacts` data
 * folder through the IntelliJ virtual file system. It returns null when planning mode is off or
 * when anything fails. Lookups run in read actions and creation runs in EDT write actions. The
 * base folder is found or made before the session child is looked up.
 */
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
import java.util.concurrent.CancellationException

/**
 * Object responsible for creating the artifact directory for AI agents,
 * scoped to a specific session.
 */
object ArtifactDirectory {
  /**
   * Gets the session-scoped directory where AI agents can store artifacts,
   * creating it if it doesn't exist.
   * The path is /projectDataPath/.artifacts/id/
   */
  suspend fun getOrCreateArtifactDirectory(project: Project, id: String): VirtualFile? {
    // With the flag off, no directory is touched at all, and callers get null just as they would
    // on a failure.
    if (StudioBotFlags.getInstance().isPlanningModeEnabled.not()) {
      return null
    }
    return try {
      val baseArtifactsPath = ProjectUtil.getProjectDataPath(project, ".artifacts").toString()

      // Step 1: Find the base `.artifacts` directory.
      val baseArtifactsDir: VirtualFile = readAction {
        LocalFileSystem.getInstance().findFileByPath(baseArtifactsPath)
      } ?: edtWriteAction {
        VfsUtil.createDirectoryIfMissing(baseArtifactsPath)
      } ?: throw IOException("Could not find the base artifacts directory.")

      // Step 2: Find the session-specific directory within `.artifacts`.
      val sessionDir = readAction {
        baseArtifactsDir.findChild(id)
      } ?: run {
        // Step 3: If not found, create it.
        edtWriteAction {
          // Re-check inside write action in case another thread created it.
          baseArtifactsDir.findChild(id)
            ?: baseArtifactsDir.createChildDirectory(this@ArtifactDirectory, id)
        }
      }
      sessionDir
    } catch (e: Exception) {
      // Cancellation and control-flow exceptions are rethrown so coroutine cancellation still
      // propagates; every other failure is logged and turned into null.
      if (e is ControlFlowException || e is CancellationException) throw e
      Logger.getInstance(ArtifactDirectory::class.java).error("Could not find or create artifacts directory.", e)
      null
    }
  }
}
